'use strict';
var App={tab:'people',counts:null,archive:{offset:0,form:{}}};
var TYPES=['sms','phone','whatsapp','messenger','mail','web'];
var CH_TYPES=['phone','sms','whatsapp','messenger','mail','web'];
function view(){return document.getElementById('view');}
function show(tab){App.tab=tab;document.querySelectorAll('#tabs button').forEach(function(b){b.className=b.getAttribute('data-tab')===tab?'on':'';});
  var v=view();v.innerHTML='';({people:drawPeople,accounts:drawAccounts,archive:drawArchive,settings:drawSettings})[tab](v);}
function redraw(){show(App.tab);}
document.querySelectorAll('#tabs button').forEach(function(b){b.onclick=function(){backStack.length=0;show(b.getAttribute('data-tab'));};});
function openChannel(c){act('open',JSON.stringify({type:c.type,value:c.value||'',url:c.url||'',pkg:c.pkg||''}));}
function byName(a,b){return String(a.name||'').localeCompare(String(b.name||''),'cs');}
/* People */
function drawPeople(v){v.appendChild(btn('Přidat osobu',function(){editPerson({id:uid(),name:'',channels:[]});},'primary'));
  var q=el('input',{placeholder:'Hledat jméno'});v.appendChild(q);var list=el('div');v.appendChild(list);
  function fill(){list.innerHTML='';var s=q.value.toLowerCase();(DB.people||[]).slice().sort(byName).forEach(function(p){
    if(s&&String(p.name||'').toLowerCase().indexOf(s)<0)return;
    list.appendChild(el('div',{'class':'card'},[el('b',{text:p.name||'(bez jména)'}),el('div',{'class':'row'},
      (p.channels||[]).map(function(c){return btn(c.type+': '+(c.label||c.value),function(){openChannel(c);});}).concat([btn('Detail',function(){personDetail(p.id);})]))]));});}
  q.oninput=fill;fill();}
function personDetail(id){var p=find('people',id);if(!p)return;var v=view();v.innerHTML='';pushBack(redraw);
  v.appendChild(el('h2',{text:p.name||''}));
  if(p.aliases&&p.aliases.length)v.appendChild(el('div',{'class':'muted',text:'Také: '+p.aliases.join(', ')}));
  ['company','birthday','address','note'].forEach(function(k){if(p[k])v.appendChild(el('div',{text:p[k]}));});
  (p.channels||[]).forEach(function(c){v.appendChild(el('div',{'class':'row'},[btn('Otevřít '+c.type,function(){openChannel(c);}),el('span',{text:(c.label?c.label+' ':'')+c.value})]));});
  var ph=el('div',{'class':'row'});(p.photos||[]).forEach(function(n){ph.appendChild(el('div',{},[el('img',{'class':'photo',src:'photo/'+n}),el('br'),
    btn('Odebrat fotku',function(){var q=JSON.parse(JSON.stringify(p));q.photos=(q.photos||[]).filter(function(x){return x!==n;});
      if(put('people',q)){try{Device.removePhotos(JSON.stringify([n]));}catch(e){}personDetail(id);}else alert('Uložení selhalo.');},'danger')]));});
  v.appendChild(ph);
  v.appendChild(el('div',{'class':'row'},[btn('Přidat fotku',function(){act('photo',id);}),btn('Upravit',function(){editPerson(p);}),
    btn('Smazat',function(){if(confirm('Smazat osobu?')&&del('people',id)){backStack.pop();redraw();}},'danger'),btn('Zpět',function(){goBack();})]));}
function editPerson(p){p=JSON.parse(JSON.stringify(p));var f=el('div');f.appendChild(el('h3',{text:'Osoba'}));
  var name=el('input',{value:p.name||'',placeholder:'Jméno'});f.appendChild(name);var chs=el('div');f.appendChild(chs);
  function row(c){var t=el('select');CH_TYPES.forEach(function(x){var o=el('option',{value:x,text:x});if(x===c.type)o.selected=true;t.appendChild(o);});
    var val=el('input',{value:c.value||'',placeholder:'Hodnota'}),lab=el('input',{value:c.label||'',placeholder:'Popisek'});
    var r=el('div',{'class':'card'},[t,val,lab]);r.appendChild(btn('Odebrat kanál',function(){r.remove();},'danger'));r.get=function(){return {type:t.value,value:val.value.trim(),label:lab.value.trim()};};chs.appendChild(r);}
  (p.channels||[]).forEach(row);
  f.appendChild(btn('Přidat kanál',function(){row({type:'phone'});}));
  f.appendChild(el('div',{'class':'row'},[btn('Uložit',function(){p.name=name.value.trim();p.channels=[].map.call(chs.children,function(r){return r.get();}).filter(function(c){return c.value;});
    if(put('people',p)){closeDialog();redraw();}else alert('Uložení selhalo.');},'primary'),btn('Zrušit',closeDialog)]));openDialog(f);}
/* Accounts */
function drawAccounts(v){v.appendChild(btn('Přidat účet',function(){editAccount({id:uid(),type:'sms',name:''});},'primary'));
  var c=App.counts;(DB.accounts||[]).slice().sort(byName).forEach(function(a){var n=null;
    if(c){if(a.type==='phone')n=c.calls;else if(a.type==='sms'&&c.sms)n=c.sms[a.simKey];else if(a.pkg&&c.apps)n=c.apps[a.pkg];}
    var card=el('div',{'class':'card'},[el('div',{'class':'row'},[a.pkg?Phone.icon(a.pkg):null,el('b',{text:a.name||a.type}),el('span',{'class':'muted',text:a.type}),n?el('span',{'class':'badge',text:String(n)}):null])]);
    card.appendChild(el('div',{'class':'row'},[btn('Otevřít',function(){if(a.type==='sms'||a.type==='phone')act('openSimBubble',JSON.stringify(a));else openChannel({type:a.type,value:a.value||'',url:a.url||'',pkg:a.pkg||''});}),
      btn('Upravit',function(){editAccount(a);}),btn('Smazat',function(){if(confirm('Smazat účet?')&&del('accounts',a.id))redraw();},'danger')]));
    var box=el('div');card.appendChild(box);
    if(a.type==='sms'){box.setAttribute('data-unread',a.id);Phone.unread(a,box,'');}
    if(a.type==='whatsapp')WA.render(a,box);
    if(a.type==='messenger'){box.setAttribute('data-messenger',a.id);MS.render(a,box);}
    v.appendChild(card);});}
function editAccount(a){a=JSON.parse(JSON.stringify(a));var f=el('div',{},[el('h3',{text:'Účet'})]);
  var t=el('select');TYPES.forEach(function(x){var o=el('option',{value:x,text:x});if(x===a.type)o.selected=true;t.appendChild(o);});
  var name=el('input',{value:a.name||'',placeholder:'Název'}),extra=el('div'),err=el('div',{'class':'error'});
  function fill(){extra.innerHTML='';a.type=t.value;if(a.type==='sms'||a.type==='phone'){Phone.simPicker(a,extra);Phone.appPicker(a,extra);}
    else if(a.type==='messenger'){var s=el('select',{name:'pkg'},[el('option',{value:'',text:'Výchozí'})]);MS.apps().forEach(function(x){var o=el('option',{value:x.pkg,text:x.name});if(x.pkg===a.pkg)o.selected=true;s.appendChild(o);});extra.appendChild(el('label',{text:'Otevřít v'}));extra.appendChild(s);}
    else if(a.type==='whatsapp'){var w=el('select',{name:'pkg'}),apps=Phone.allApps(),pick=a.pkg||(apps.filter(function(x){return /whatsapp/i.test(x.pkg);})[0]||{}).pkg;
      apps.forEach(function(x){var o=el('option',{value:x.pkg,text:x.name});if(x.pkg===pick)o.selected=true;w.appendChild(o);});
      extra.appendChild(el('label',{text:'Aplikace'}));extra.appendChild(w);extra.appendChild(el('input',{name:'chat',value:a.chat||'',placeholder:'Chat (volitelně)'}));}
    else extra.appendChild(el('input',{name:'value',value:a.value||'',placeholder:a.type==='web'?'https://…':'Adresa'}));}
  t.onchange=fill;fill();[t,name,extra,err].forEach(function(x){f.appendChild(x);});
  f.appendChild(el('div',{'class':'row'},[btn('Uložit',function(){a.name=name.value.trim();delete a.simKey;
    extra.querySelectorAll('[name]').forEach(function(i){if(i.value)a[i.name]=i.value;else delete a[i.name];});
    if(put('accounts',a)){closeDialog();redraw();}else err.textContent='Uložení selhalo: jeden účet Messengeru, každá SIM jednou pro daný typ.';},'primary'),btn('Zrušit',closeDialog)]));openDialog(f);}
on('counts',function(d){App.counts=d||{};if(App.tab==='accounts')redraw();});
/* Archive */
function drawArchive(v){var F=App.archive.form,f=el('form');
  var q=el('input',{name:'q',value:F.q||'',placeholder:'Hledat text'}),k=el('select',{name:'kind'}),ac=el('select',{name:'account'}),
    ph=el('input',{name:'phone',value:F.phone||'',placeholder:'Telefon'}),s=el('input',{type:'date',name:'since',value:F.since||''}),u=el('input',{type:'date',name:'until',value:F.until||''});
  ['','sms','phone','whatsapp','messenger','mail','facebook','text'].forEach(function(x){var o=el('option',{value:x,text:x||'— druh —'});if(x===F.kind)o.selected=true;k.appendChild(o);});
  ac.appendChild(el('option',{value:'',text:'— účet —'}));(DB.accounts||[]).forEach(function(a){var o=el('option',{value:a.id,text:a.name||a.type});if(a.id===F.account)o.selected=true;ac.appendChild(o);});
  [q,k,ac,ph,el('label',{text:'Od'}),s,el('label',{text:'Do'}),u,el('button',{type:'submit','class':'primary',text:'Hledat'})].forEach(function(x){f.appendChild(x);});
  var res=el('div');f.onsubmit=function(e){e.preventDefault();App.archive.form={q:q.value,kind:k.value,account:ac.value,phone:ph.value,since:s.value,until:u.value};search(res,0);};
  v.appendChild(f);v.appendChild(res);}
function search(res,offset){var F=App.archive.form,eps=[];
  if(F.phone){var r=(find('prefs','region')||{}).value||'CZ';try{var n=Device.normalPhone(F.phone,r);if(n)eps.push(n);}catch(e){}if(!eps.length)eps.push(F.phone);}
  var body={q:F.q||'',kind:F.kind||'',account:F.account||'',since:F.since?Date.parse(F.since):0,until:F.until?Date.parse(F.until)+864e5-1:0,offset:offset};if(eps.length)body.endpoints=eps;
  var rows=[];try{rows=parse(Device.events(JSON.stringify(body)),[]);}catch(e){}
  if(!offset)res.innerHTML='';var more=res.querySelector('.more');if(more)more.remove();
  if(!rows.length&&!offset)res.appendChild(el('div',{'class':'muted',text:'Nic nenalezeno.'}));
  rows.slice(0,60).forEach(function(r){res.appendChild(el('div',{'class':'card'},[el('div',{'class':'muted',text:fmtTime(r.stamp)+' · '+(r.kind||'')+' · '+(r.endpoint||'')}),el('b',{text:r.title||''}),el('div',{text:r.body||''})]));});
  if(rows.length>60){var b=btn('Další',function(){search(res,offset+60);});b.className='more';res.appendChild(b);}}
/* Settings */
function vcfEsc(s){return String(s||'').replace(/\\/g,'\\\\').replace(/\n/g,'\\n').replace(/([,;])/g,'\\$1');}
function buildVcf(){return (DB.people||[]).map(function(p){var l=['BEGIN:VCARD','VERSION:3.0','FN:'+vcfEsc(p.name),'N:'+vcfEsc(p.name)+';;;;'];
  (p.channels||[]).forEach(function(c){if(c.type==='phone'||c.type==='sms'||c.type==='whatsapp')l.push('TEL:'+vcfEsc(c.value));else if(c.type==='mail')l.push('EMAIL:'+vcfEsc(c.value));else l.push('URL:'+vcfEsc(c.value));});
  if(p.aliases&&p.aliases.length)l.push('NICKNAME:'+p.aliases.map(vcfEsc).join(','));[['NOTE','note'],['ORG','company'],['BDAY','birthday']].forEach(function(k){if(p[k[1]])l.push(k[0]+':'+vcfEsc(p[k[1]]));});if(p.address)l.push('ADR:;;'+vcfEsc(p.address)+';;;;');
  l.push('END:VCARD');return l.join('\r\n');}).join('\r\n')+'\r\n';}
function chooseAccount(type,fn){var list=(DB.accounts||[]).filter(function(a){return a.type===type;});
  if(list.length<2)return fn(list[0]?list[0].id:'');var f=el('div',{},[el('h3',{text:'Vyber účet'})]);
  list.forEach(function(a){f.appendChild(btn(a.name||a.id,function(){closeDialog();fn(a.id);}));});f.appendChild(btn('Zrušit',closeDialog));openDialog(f);}
function drawSettings(v){var st=status();App.status=st;
  v.appendChild(el('div',{'class':'card'},[el('div',{text:'Verze: '+(st.version||'?')}),el('div',{text:'Tester: '+(st.testerId||'ne')}),
    el('div',{text:'Čtení oznámení: '+(st.listener?'zapnuto':'vypnuto')}),el('div',{text:'Kontakty: '+(st.contacts?'ano':'ne')+', SMS: '+(st.sms?'ano':'ne')+', Telefon: '+(st.phone?'ano':'ne')})]));
  function sec(title,items){v.appendChild(el('div',{'class':'card'},[el('b',{text:title}),el('div',{'class':'row'},items)]));}
  function pass(name){var p=prompt('Heslo zálohy');if(p)act(name,p);}
  sec('Oprávnění',[btn('Čtení oznámení',function(){act('listener');}),btn('Kontakty',function(){act('contacts');}),
    btn('SMS',function(){chooseAccount('sms',function(id){act('sms',id);});}),btn('Hovory',function(){chooseAccount('phone',function(id){act('phone',id);});}),
    btn('Počet hovorů',function(){act('callCount');}),btn('Počet SMS',function(){act('smsCount');}),btn('SIM karty',function(){act('sims');}),
    btn('Odznak',function(){act('badge');}),btn('Gmail',function(){act('gmail');})]);
  var dis=el('select');['contacts','sms','phone'].forEach(function(x){dis.appendChild(el('option',{value:x,text:x}));});
  sec('Synchronizace',[btn('Obnovit data',function(){act('refresh');}),btn('Načíst počty',function(){act('counts');}),dis,btn('Vypnout zdroj',function(){act('disable',dis.value);},'danger')]);
  var reg=el('input',{value:(find('prefs','region')||{}).value||'CZ',style:'width:5em'});
  sec('Region',[reg,btn('Nastavit region',function(){var r=reg.value.trim().toUpperCase()||'CZ';put('prefs',{id:'region',value:r});act('region',r);})]);
  sec('Data',[btn('Záloha',function(){pass('backup');}),btn('Obnova',function(){pass('restore');}),btn('Export vCard',function(){act('exportvcf',buildVcf());}),
    btn('Import vCard',function(){act('vcf','');}),btn('Import Facebook',function(){act('facebook','');}),btn('Import textu',function(){act('text','');}),
    btn('Kopírovat vCard',function(){act('copy',buildVcf());})]);
  sec('Aktualizace',[btn('Aktualizovat',function(){act('update');}),btn('Zkontrolovat',function(){act('check');}),
    btn(st.testerId?'Vypnout testování':'Zapnout testování',function(){act('testing',st.testerId?'off':'on');}),btn('Test zprávy',function(){act('toast','Test');})]);}
/* Receivers */
on('contacts',function(list){if(!Array.isArray(list))return;var items=[];list.forEach(function(p){if(!p||!p.id)return;items.push({kind:'source',id:p.id,value:p});
  var old=find('people',p.id)||{};var m=Object.assign({},old,p);var seen={};m.channels=(old.channels||[]).concat(p.channels||[]).filter(function(c){var k=c.type+'|'+c.value;if(seen[k])return false;seen[k]=1;return true;});
  m.aliases=Array.from(new Set((old.aliases||[]).concat(p.aliases||[])));m.photos=Array.from(new Set((old.photos||[]).concat(p.photos||[])));items.push({kind:'people',id:p.id,value:m});});
  if(items.length&&!save(items))act('toast','Kontakty se nepodařilo uložit.');redraw();});
function drawShared(){var box=document.getElementById('shared');box.innerHTML='';(DB.shared||[]).slice(-3).forEach(function(s){box.appendChild(el('div',{},[el('div',{text:s.text}),
  el('div',{'class':'row'},[btn('Kopírovat',function(){act('copy',s.text);}),btn('Zavřít',function(){del('shared',s.id);drawShared();})])]));});}
on('share',function(d){if(!d||!d.text)return;put('shared',{id:uid(),text:d.text,time:Date.now()});drawShared();});
function reloadAll(){loadAll();drawShared();redraw();}
on('resume',function(){App.status=status();reloadAll();});
on('restored',reloadAll);
on('update',function(r){var u=document.getElementById('update');u.innerHTML='';if(r&&r.code){u.appendChild(el('span',{text:'Nová verze '+(r.version||'')+' '}));u.appendChild(btn('Aktualizovat',function(){act('update');},'primary'));u.hidden=false;}else u.hidden=true;});
on('updateDownload',function(b){document.getElementById('download').hidden=!b;});
/* Files */
function unfold(t){return String(t||'').replace(/\r\n/g,'\n').replace(/\n[ \t]/g,'');}
function vunesc(s){return s.replace(/\\n/gi,'\n').replace(/\\([,;\\])/g,'$1');}
function parseVcf(text){var out=[],p=null;unfold(text).split('\n').forEach(function(line){var i=line.indexOf(':');if(i<0)return;
  var key=line.slice(0,i).split(';'),name=key[0].toUpperCase().replace(/^ITEM\d+\./,''),val=line.slice(i+1);
  if(name==='BEGIN'){p={id:uid(),name:'',aliases:[],channels:[]};return;}if(!p)return;
  if(name==='END'){if(p.name||p.channels.length)out.push(p);p=null;return;}
  var lab=(line.slice(0,i).match(/TYPE=([^;:]+)/i)||[])[1]||'';val=vunesc(val);
  if(name==='FN')p.name=val;else if(name==='TEL')p.channels.push({type:'phone',value:val,label:lab});else if(name==='EMAIL')p.channels.push({type:'mail',value:val,label:lab});
  else if(name==='URL')p.channels.push({type:'web',value:val,label:lab});else if(name==='NICKNAME')p.aliases=p.aliases.concat(val.split(',').filter(Boolean));
  else if(name==='NOTE')p.note=val;else if(name==='ORG')p.company=val.replace(/;/g,' ').trim();else if(name==='BDAY')p.birthday=val;else if(name==='ADR')p.address=val.split(';').filter(Boolean).join(', ');});return out;}
function fixText(s){try{return decodeURIComponent(escape(s));}catch(e){return s;}}
function addEvents(list){if(!list.length)return act('toast','Nic k importu.');var ok=false;try{ok=Device.addEvents(JSON.stringify(list));}catch(e){}act('toast',ok?'Importováno: '+list.length:'Import selhal.');}
on('file',function(d){if(!d)return;
  if(d.photos){var p=find('people',d.context);if(p){p=JSON.parse(JSON.stringify(p));p.photos=(p.photos||[]).concat(d.photos);if(!put('people',p))act('toast','Uložení selhalo.');if(backStack.length)personDetail(p.id);else redraw();}return;}
  if(d.kind==='vcf'){var ps=parseVcf(d.text);if(ps.length&&!save(ps.map(function(x){return {kind:'people',id:x.id,value:x};})))act('toast','Uložení selhalo.');else act('toast','Načteno osob: '+ps.length);redraw();return;}
  if(d.kind==='facebook'){var j=parse(d.text,{}),parts=(j.participants||[]).map(function(x){return fixText(x.name);}),title=fixText(j.title||'');
    addEvents((j.messages||[]).filter(function(m){return m.timestamp_ms;}).map(function(m){var s=fixText(m.sender_name||'');
      return {id:'fb-'+m.timestamp_ms+'-'+s,stamp:m.timestamp_ms,kind:'facebook',account:'',endpoint:s,title:s||title||'Facebook',body:fixText(m.content||''),quality:m.content?1:0,participants:parts};}));return;}
  if(d.kind==='text'){var now=Date.now();addEvents(String(d.text||'').split(/\r?\n/).filter(function(l){return l.trim();}).map(function(l,i){
    return {id:'text-'+now+'-'+i,stamp:now+i,kind:'text',account:'',endpoint:'',title:l.trim().slice(0,80),body:l.trim(),quality:0,participants:[]};}));}});
/* Start */
loadAll();drawShared();show('people');act('checkAuto');
