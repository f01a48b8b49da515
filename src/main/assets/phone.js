'use strict';
var Phone={generation:0,cache:{}};
Phone.sims=function(){try{return parse(Device.sims(),{state:'unavailable',choices:[]});}catch(e){return {state:'unavailable',choices:[]};}};
Phone.apps=function(type){try{return parse(Device.channelApps(type),{apps:[]}).apps||[];}catch(e){return [];}};
Phone.defaults=function(){try{return parse(Device.defaultPackages(),{});}catch(e){return {};}};
Phone.allApps=function(){try{return parse(Device.apps(),[]);}catch(e){return [];}};
Phone.icon=function(pkg){return el('img',{'class':'icon',src:'phone-icon/'+pkg+'.png',alt:''});};
Phone.simPicker=function(acc,box){var s=Phone.sims();
  if(s.state==='permission'){box.appendChild(btn('Povolit přístup k SIM',function(){act('sims');}));return;}
  var sel=el('select',{name:'simKey'},[el('option',{value:'',text:'— SIM —'})]);
  (s.choices||[]).forEach(function(c){var o=el('option',{value:c.simKey,text:c.label});if(c.simKey===acc.simKey)o.selected=true;sel.appendChild(o);});
  box.appendChild(el('label',{text:'SIM'}));box.appendChild(sel);};
Phone.appPicker=function(acc,box){var apps=Phone.apps(acc.type),def=Phone.defaults()[acc.type];
  if(!apps.length)apps=Phone.allApps();
  var sel=el('select',{name:'pkg'},[el('option',{value:'',text:'Výchozí aplikace'+(def?' ('+def+')':'')})]);
  apps.forEach(function(a){var o=el('option',{value:a.pkg,text:a.name});if(a.pkg===acc.pkg)o.selected=true;sel.appendChild(o);});
  var img=el('span');function upd(){img.innerHTML='';if(sel.value||def)img.appendChild(Phone.icon(sel.value||def));}
  sel.onchange=upd;upd();box.appendChild(el('label',{text:'Aplikace'}));box.appendChild(el('div',{'class':'row'},[img,sel]));};
Phone.unread=function(acc,box,cursor){box.innerHTML='';if(acc.type!=='sms'||!acc.simKey)return;
  var p=null;try{p=parse(Device.unreadSmsPage(acc.simKey,cursor||'',String(Phone.generation)),null);}catch(e){}
  if(!p){box.appendChild(el('div',{'class':'muted',text:'Nepřečtené SMS nejsou dostupné.'}));return;}
  Phone.generation=p.generation||0;
  (p.rows||[]).forEach(function(r){box.appendChild(el('div',{'class':'row'},[
    btn('Otevřít '+(r.address||''),function(){act('openSmsThread',JSON.stringify({account:acc,id:r.id}));}),
    el('span',{text:(r.body||'').slice(0,80)+' · '+fmtTime(r.time),'class':'muted'})]));});
  if(p.next)box.appendChild(btn('Další SMS',function(){Phone.unread(acc,box,p.next);}));};
Phone.reload=function(){Phone.generation=0;document.querySelectorAll('[data-unread]').forEach(function(b){
  var a=find('accounts',b.getAttribute('data-unread'));if(a)Phone.unread(a,b,'');});};
on('reloadUnread',Phone.reload);
