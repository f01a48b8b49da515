'use strict';
var KINDS=['accounts','people','links','shared','prefs','blocked','source','inbox'];
var DB={};
function parse(t,d){try{var v=JSON.parse(t);return v==null?d:v;}catch(e){return d;}}
function load(kind){try{DB[kind]=parse(Device.load(kind),[]);}catch(e){DB[kind]=[];}return DB[kind];}
function loadAll(){KINDS.forEach(load);}
function save(items){var ok=false;try{ok=Device.save(JSON.stringify(items));}catch(e){}
  if(ok)items.forEach(function(i){load(i.kind);});return ok;}
function put(kind,doc){return save([{kind:kind,id:doc.id,value:doc}]);}
function del(kind,id){return save([{kind:kind,id:id,value:null}]);}
function find(kind,id){return (DB[kind]||[]).filter(function(d){return d.id===id;})[0];}
function act(name,value){try{Device.action(name,String(value||''));}catch(e){}}
function uid(){if(window.crypto&&crypto.randomUUID)return crypto.randomUUID();
  return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g,function(c){var r=Math.random()*16|0;return(c=='x'?r:(r&3|8)).toString(16);});}
function status(){try{return parse(Device.status(),{});}catch(e){return {};}}
function esc(s){return String(s==null?'':s).replace(/[&<>"']/g,function(c){return '&#'+c.charCodeAt(0)+';';});}
function el(tag,attrs,kids){var e=document.createElement(tag);attrs=attrs||{};
  for(var k in attrs){if(k==='text')e.textContent=attrs[k];else if(k==='html')e.innerHTML=attrs[k];
    else if(k.slice(0,2)==='on')e.addEventListener(k.slice(2),attrs[k]);else e.setAttribute(k,attrs[k]);}
  (kids||[]).forEach(function(c){if(c!=null)e.appendChild(typeof c==='string'?document.createTextNode(c):c);});return e;}
function btn(label,fn,cls){return el('button',{text:label,onclick:fn,'class':cls||''});}
function fmtTime(t){if(!t)return '';var d=new Date(+t);return d.toLocaleString('cs-CZ');}
var handlers={};
function on(name,fn){(handlers[name]=handlers[name]||[]).push(fn);}
window.receive=function(name,data){if(typeof data==='string'){var p=parse(data,undefined);if(p!==undefined)data=p;}
  (handlers[name]||[]).forEach(function(fn){try{fn(data);}catch(e){console.error(e);}});};
var backStack=[];
function pushBack(fn){backStack.push(fn);}
function openDialog(node){var o=document.getElementById('overlay'),d=document.getElementById('dialog');
  d.innerHTML='';d.appendChild(node);o.hidden=false;backStack.push(closeDialog);}
function closeDialog(){var o=document.getElementById('overlay');if(o.hidden)return false;o.hidden=true;
  var i=backStack.indexOf(closeDialog);if(i>=0)backStack.splice(i,1);return true;}
window.goBack=function(){var o=document.getElementById('overlay');if(!o.hidden){closeDialog();return true;}
  while(backStack.length){var fn=backStack.pop();if(fn!==closeDialog){fn();return true;}}return false;};
