// Stand-in for the app's web API (controller_22.php and friends, every host name), for local runs
// and tests. Each answer is computed from the request and the state in state.js, in the form its
// caller in src/main/java/com/norrato/cribbage/ parses (notes: shared/notes/web.md section 1).
const crypto = require('crypto'), zlib = require('zlib');
const state = require('./state');

// Bodies are hand-built k=v&k=v& strings, some values raw: keep values as sent, decode on use.
function parse(s) {
  const o = {};
  for (const kv of String(s || '').split('&')) {
    const i = kv.indexOf('=');
    if (i > 0) o[kv.slice(0, i)] = kv.slice(i + 1);
  }
  return o;
}
function dec(v) {
  if (v == null) return '';
  try { return decodeURIComponent(v.replace(/\+/g, ' ')); } catch (e) { return v; }
}
const EMAIL = /^[^@\s|]+@[^@\s|]+\.[^@\s|]+$/;
const int = v => parseInt(v, 10) || 0;
const day = () => { const d = new Date(); return new Date(d - d.getTimezoneOffset() * 60000).toISOString().slice(0, 10); };

// A solid-colour PNG (RGB), the placeholder for custom avatars and the promo banner.
const crcTable = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4), crc = Buffer.alloc(4), td = Buffer.concat([Buffer.from(type), data]);
  len.writeUInt32BE(data.length);
  crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
function png(w, h, rgb) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  const row = Buffer.alloc(1 + 3 * w);
  for (let x = 0; x < w; x++) row.set(rgb, 1 + 3 * x);
  const raw = Buffer.concat(Array(h).fill(row));
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

// The promos on offer (PromoTask: true|id|image|text|url|package|appName|date|flavor|flag);
// flag 1: only where the package is not installed.
const PROMOS = [{ id: 1, image: '/promo/promo1.png', text: 'Play online multiplayer with no ads',
  url: 'market://details?id=com.norrato.cribbage.online', pkg: 'com.norrato.cribbage.online',
  app: 'Multiplayer', flavor: 'free', flag: 1 }];

// controller_22.php methods: (query, body) -> reply lines.
const M = {
  newPlayer(q, b) {
    const dev = dec(b.simSerial);
    const p = state.byDevice(dev) || state.create(0, dev, int(b.avatarId));
    return `Processed|${p.id}|${p.name}|${p.avatarId}|${p.email}|${p.registered ? 2 : 0}`;
  },
  registerPlayer(q, b) {
    let p = state.get(b.playerId || q.playerId, true);
    const name = dec(b.name), password = dec(b.password), email = dec(b.email);
    if (!p) return 'FAILED|1';
    if (!state.validName(name) || state.nameTaken(name, p.id)) return 'FAILED|2';
    if (!EMAIL.test(email)) return 'FAILED|3';
    if (password.length < 3) return 'FAILED|1';
    // A registered player registering another name gets a new account on the same device.
    if (p.registered && p.name.toLowerCase() !== name.toLowerCase()) p = state.create(0, p.deviceId, p.avatarId);
    Object.assign(p, { name, password, tempPassword: '', email, registered: true });
    return `Processed|0|${p.id}`;
  },
  transRegister(q, b) {           // log in to an existing account on this device
    const p = state.byName(dec(b.name));
    if (!p || !p.registered || !state.passOk(p, dec(b.password))) return 'FAILED|1';
    if (b.simSerial) Object.assign(p, { deviceId: dec(b.simSerial), devAt: Date.now() });
    return `Processed|${p.id}|${p.name}|${p.avatarId}|${p.email}|2`;
  },
  resetPass(q, b) {               // without a name, the player id
    const p = b.name ? state.byName(dec(b.name)) : state.get(b.playerId || q.playerId);
    if (!p || !p.registered || !p.email) return 'FAILED';
    p.tempPassword = crypto.randomBytes(4).toString('hex');
    console.log(`mail to ${p.email}: player ${p.name}, temporary password ${p.tempPassword}`);
    return 'Processed';
  },
  changePass(q, b) {
    const p = state.get(b.playerId || q.playerId);
    if (!p || !state.passOk(p, dec(b.oldPass)) || dec(b.newPass).length < 3) return 'FAILED';
    Object.assign(p, { password: dec(b.newPass), tempPassword: '' });
    return 'Processed';
  },
  freq(q, b) {                    // msg: hex of AES-128-CBC("from|to"), HomeActivity.handleAppLink
    let from, to;
    try {
      const d = crypto.createDecipheriv('aes-128-cbc', 'MESSAGE_KEY_HERE', 'fedcba9876543210');
      d.setAutoPadding(false);
      const ids = Buffer.concat([d.update(Buffer.from(b.msg || '', 'hex')), d.final()])
        .toString().replace(/\x14+$/, '').split('|');
      from = state.get(ids[0]); to = state.get(ids[1]);
    } catch (e) { return 'FAILED'; }
    if (!from || !to || from === to) return 'FAILED';
    if (!to.friendRequests.some(r => r.from === from.id)) to.friendRequests.push({ from: from.id, dt: Date.now() });
    return 'Processed|1';
  },
  accDel(q, b) {                  // devId is sent raw
    const p = state.get(b.playerId || q.playerId);
    if (!p) return 'FAILED|1';
    if (p.registered && !state.passOk(p, dec(b.password))) return 'FAILED|3';
    if (p.deviceId && b.devId !== p.deviceId) return 'FAILED|4';
    state.remove(p.id);
    return 'Processed|0';
  },
  accStatReset(q, b) {            // password is encoded, devId raw
    const p = state.get(b.playerId || q.playerId);
    if (!p) return 'FAILED|1';
    if (p.registered && !state.passOk(p, dec(b.password))) return 'FAILED|3';
    if (p.deviceId && b.devId !== p.deviceId) return 'FAILED|4';
    p.stats = []; p.unfinished = [];
    return 'Processed|0';
  },
  updPlayer(q, b) {
    const p = state.get(b.playerId || q.playerId, true);
    if (!p) return 'FAILED|1';
    const email = dec(b.email), a = {};
    for (const k of ['fn', 'ln', 'a1', 'ci', 'zp', 'st', 'cc']) a[k] = dec(b[k]);
    if (b.email != null && (!EMAIL.test(email)
      || (p.registered && !state.passOk(p, dec(b.pass))))) return 'FAILED|3';
    if (b.fn != null && (!a.fn || !a.ln || !a.a1 || !a.cc)) return 'FAILED|7';
    if (b.email != null) p.email = email;
    if (b.fn != null) p.address = a;
    if (q.avatarId != null) p.avatarId = int(q.avatarId);
    p.customAvatar = b.customAvatar === '1';
    p.caid = p.customAvatar ? dec(b.caid) : '';
    return 'Processed|0';
  },
  valName(q, b) {
    const p = state.get(b.playerId || q.playerId, true), name = dec(b.name);
    if (!p || !state.validName(name)) return 'FAILED|2';
    if (state.nameTaken(name, p.id)) return 'Taken';
    p.name = name;
    return 'Valid';
  },
  gPoints(q, b) {
    const p = state.get(b.playerId || q.playerId, true);
    if (!p) return 'FAILED';
    const [single, multi] = state.points(p);
    return `Processed|${single.toFixed(1)}|${multi.toFixed(1)}`;
  },
  stats(q, b) {                   // one finished game against the computer
    const p = state.get(b.playerId || q.playerId, true);
    if (!p || b.opponentType == null) return 'FAILED';
    const s = { GUID: dec(b.GUID), dt: dec(b.dt) };
    for (const k of ['opponentId', 'opponentType', 'opponentScore', 'score', 'twentyeight', 'twentynine', 'highPeg',
      'highHand', 'won', 'skunk', 'xskunk', 'skunked', 'xskunked', 'winLossStreak']) s[k] = int(b[k]);
    state.addStat(p, s);
    return 'Processed';
  },
  uStats(q, b) {
    const p = state.get(b.playerId || q.playerId, true);
    if (!p) return 'FAILED';
    if (state.take(p, dec(b.GUID))) p.unfinished.push({ type: int(b.type), dt: dec(b.dt) });
    return 'Processed';
  },
  ach(q, b) {                     // one earning of one achievement
    const p = state.get(b.playerId || q.playerId, true), id = int(b.achievementId);
    if (!p || !id) return 'FAILED';
    if (state.take(p, dec(b.GUID))) {
      const dt = dec(b.dt) || day(), a = p.achievements[id] || (p.achievements[id] = { count: 0, first: dt });
      a.count++; a.last = dt;
    }
    return 'Processed';
  },
  // Rows playerId|achievementId|count|first|last|sync. sync (id~count,...) lists what the
  // player's own device lacks (ids not in e); e=-1 is another player's list. "-" is no sync.
  achList(q) {
    const p = state.get(q.playerId, true);
    if (!p) return '';
    const have = String(q.e || '').split(',').filter(Boolean), ids = Object.keys(p.achievements);
    const sync = have.includes('-1') ? '' : ids.filter(id => !have.includes(id))
      .map(id => id + '~' + p.achievements[id].count).join(',');
    return ids.map(id => { const a = p.achievements[id];
      return `${p.id}|${id}|${a.count}|${a.first.slice(0, 10)}|${a.last.slice(0, 10)}|${sync || '-'}`; }).join('\n');
  },
  // key:value rows per opponent type (0-2 the computer's difficulties, 3 multiplayer).
  playerStats(q) {
    const p = state.get(q.playerId, true);
    if (!p) return '';
    const types = p.stats.some(s => s.opponentType === 3) ? [0, 1, 2, 3] : [0, 1, 2];
    return types.map(t => { const s = state.totals(p, [t], 0);
      return `opponentType:${t}|` + ['wins', 'losses', 'totalPlayed', 'highHand', 'highPeg', 'skunk', 'xskunk',
        'twentyeight', 'twentynine', 'skunked', 'xskunked'].map(k => `${k}:${s[k]}`).join('|')
        + `|dt:${(s.dt || day()).slice(0, 10)}`; }).join('\n');
  },
  // Leaderboard rows in PlayerInfo's slots (ShowTopStatActivity): id|avatarId|custom|name|level|
  // points|skunk|xskunk|total|wins|losses|highHand|highPeg|unfinished|28|29|skunked|xskunked|
  // streak|viewer's rank|custom avatar id. Named players with games, by points; the viewer last
  // if not in the top 50.
  topStats(q) {
    const viewer = state.get(q.playerId, true);
    const since = q.all === '1' ? 0 : Date.now() - 30 * 86400000, types = q.multi === '1' ? [3] : [0, 1, 2];
    const row = p => ({ p, t: Object.assign(state.totals(p, types, since), { points: state.points(p, since)[types[0] === 3 ? 1 : 0] }) });
    const rows = [...state.players.values()].filter(p => p.name.length >= 3).map(row).filter(r => r.t.totalPlayed);
    rows.sort((a, b) => b.t.points - a.t.points || b.t.wins - a.t.wins || a.p.id - b.p.id);
    const at = rows.findIndex(r => r.p === viewer), rank = at < 0 ? 99999999 : at + 1;
    const shown = rows.slice(0, 50);
    if (viewer && (at < 0 || at >= 50)) shown.push(at < 0 ? row(viewer) : rows[at]);
    return shown.map(({ p, t }) => [p.id, p.avatarId, p.customAvatar ? 1 : 0, p.name || 'Anonymous',
      state.level(t.points), t.points, t.skunk, t.xskunk, t.totalPlayed, t.wins, t.losses, t.highHand, t.highPeg,
      state.unfinishedCount(p, since), t.twentyeight, t.twentynine, t.skunked, t.xskunked, t.winLossStreak, rank,
      p.customAvatar && p.caid ? p.caid : '-'].join('|')).join('\n');
  },
  s_replay(q, b) {                // a game's deals, kept for its player
    const p = state.get(b.playerId || q.playerId, true);
    if (!p || !b.replayValues) return 'FAILED';
    const r = { replayValues: dec(b.replayValues), checkValue: dec(b.checkValue), dt: Date.now() };
    for (const k of ['oppDeal', 'yTotal', 'oppTotal', 'opponentType', 'yAveragePeg', 'yAverageHand',
      'oppAveragePeg', 'oppAverageHand']) r[k] = parseFloat(b[k]) || 0;
    p.replays.push(r);
    if (p.replays.length > 20) p.replays.shift();
    return 'Processed';
  },
};

// Other paths: (query, body, res) -> reply lines, or null when they answered themselves.
const PATHS = {
  '/controller_22.php': (q, b) => M[q.m || b.m] ? M[q.m || b.m](q, b) : null,
  '/authtoken_2.php'(q, b) {
    const p = state.get(b.i || q.i);
    if (!p || !p.registered) return 'FAILED|10';
    if (!state.passOk(p, dec(b.p))) return 'FAILED|7';
    return `Processed|0|${state.newToken(p)}`;
  },
  '/random/get.php': q => crypto.randomBytes(Math.min(Math.max(int(q.s), 1), 1024)).toString('hex').toUpperCase(),
  '/config/getConfig.php'(q, b) {
    const p = state.get(b.playerId || q.playerId);
    return JSON.stringify({ player: { CONFIG_VERSION: 1, USE_AMAZON_ADS: (b.store || q.store) === 'A',
      USE_KIIP: false, SHOW_FRIEND_INVITE: !!(p && p.registered) } });
  },
  '/promo/getPromo.php'(q, b) {
    const p = state.get(b.playerId || q.playerId, true);
    if (!p) return 'false';
    if (int(b.viewedPromo) > 0) p.viewedPromos.add(int(b.viewedPromo));
    const o = PROMOS.find(o => !p.viewedPromos.has(o.id));
    return o ? ['true', o.id, o.image, o.text, o.url, o.pkg, o.app, day(), o.flavor, o.flag].join('|') : 'false';
  },
  '/promo/promo1.png': (q, b, res) => image(res, png(320, 50, [0x1e, 0x88, 0xe5])),
  '/avatar.php'(q, b, res) {      // a public custom avatar: its placeholder in a colour of its own
    const p = state.get(q.i);
    if (!p || !p.customAvatar) return null;
    const h = crypto.createHash('md5').update(String(p.id)).digest(), size = q.f === '2' ? 128 : 64;
    image(res, png(size, size, [h[0], h[1], h[2]]));
  },
};

function image(res, buf) {
  res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': buf.length });
  res.end(buf);
}

module.exports = function api(req, res) {
  const chunks = [];
  req.on('data', d => chunks.push(d));
  req.on('end', () => {
    const u = new URL(req.url, 'http://x'), q = parse(u.search.slice(1)), b = parse(Buffer.concat(chunks).toString());
    const f = PATHS[u.pathname];
    console.log(req.method, req.headers.host, u.pathname, q.m || '');
    let out;
    try { out = f ? f(q, b, res) : null; } catch (e) { console.error(e); out = undefined; }
    if (res.headersSent) return;
    if (out == null) {
      res.writeHead(out === null ? 404 : 500, { 'Content-Type': 'text/plain' });
      return res.end(out === null ? 'Not Found\n' : 'FAILED\n');
    }
    res.writeHead(200, { 'Content-Type': 'text/plain' });
    res.end(out ? out + '\n' : '');
  });
};
