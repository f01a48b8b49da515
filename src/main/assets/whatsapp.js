'use strict';
var WA={};
WA.preview=function(chat){try{return parse(Device.waPreview(chat||''),{n:-1,rows:[]});}catch(e){return {source:'unavailable',n:-1,rows:[]};}};
WA.render=function(acc,box){box.innerHTML='';var p=WA.preview(acc.chat);
  box.appendChild(el('div',{'class':'muted',text:p.n<0?'Náhled WhatsAppu není dostupný.':'Nepřečteno: '+p.n+' ('+(p.source||'')+')'}));
  (p.rows||[]).forEach(function(r){box.appendChild(el('div',{'class':'row'},[
    btn('Otevřít',function(){act('waOpen',JSON.stringify({pkg:r.pkg||acc.pkg||'',chat:acc.chat||r.title||''}));}),
    el('span',{text:(r.title||'')+': '+(r.text||'')+' · '+fmtTime(r.time)})]));});
  box.appendChild(el('div',{'class':'row'},[
    btn('Otevřít WhatsApp',function(){act('waOpen',JSON.stringify({pkg:acc.pkg||'',chat:acc.chat||''}));}),
    btn('Nastavit',function(){act('waSetup',acc.id);}),
    btn('Widget',function(){act('waWidget',acc.id);}),
    btn('Odpojit',function(){act('waDisconnect',acc.id);},'danger'),
    btn('Srovnat',function(){act('waReconcile','');})]));};
var MS={};
MS.preview=function(){try{return parse(Device.messengerPreview(),{available:false,rows:[]});}catch(e){return {available:false,rows:[]};}};
MS.apps=function(){try{return parse(Device.messengerApps(),{apps:[]}).apps||[];}catch(e){return [];}};
MS.render=function(acc,box){box.innerHTML='';var p=MS.preview();
  if(!p.available)box.appendChild(el('div',{'class':'muted',text:'Náhled Messengeru není dostupný.'}));
  (p.rows||[]).forEach(function(r){box.appendChild(el('div',{'class':'row'},[
    btn('Otevřít',function(){act('openMessenger',JSON.stringify({account:acc,chat:r.thread||''}));}),
    el('span',{text:(r.title||r.name||'')+': '+({unread:'nepřečteno',activity:'nová aktivita'}[r.status]||r.status||'')+(r.time?' · '+fmtTime(r.time):'')})]));});
  box.appendChild(el('div',{'class':'row'},[btn('Otevřít Messenger',function(){act('openMessenger',JSON.stringify({account:acc,chat:''}));}),
    btn('Přihlásit účet',function(){act('messengerAccount','');})]));};
MS.refresh=function(){document.querySelectorAll('[data-messenger]').forEach(function(b){var a=find('accounts',b.getAttribute('data-messenger'));if(a)MS.render(a,b);});};
on('messengerChanged',MS.refresh);
