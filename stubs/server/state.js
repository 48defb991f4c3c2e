// Stand-in for the app's web API and game server, for local runs and tests: the shared state,
// kept in memory while the process lives. Players have ids above 255 and are keyed by id.
const crypto = require('crypto');

const players = new Map();
let nextId = 256;

function create(id, deviceId, avatarId) {
  if (!id) id = nextId;
  nextId = Math.max(nextId, id + 1);
  const p = {
    id, name: '', password: '', tempPassword: '', email: '', registered: false,
    deviceId: deviceId || '', devAt: Date.now(), avatarId: avatarId || 0, customAvatar: false, caid: '', address: null,
    stats: [],          // finished games: {opponentType, won, score, ..., dt, GUID}
    unfinished: [],     // {type (0 game started, 1 game ended), dt, GUID}
    achievements: {},   // achievementId -> {count, first, last}
    guids: new Set(),   // GUIDs of the uploads already taken (stats, unfinished, achievements)
    points: [0, 0],     // single, multiplayer (as last computed)
    friendRequests: [], // {from, dt}: players asking this one to be friends
    tokens: [],         // auth tokens handed out by authtoken_2.php, newest last
    replays: [], viewedPromos: new Set(),
  };
  players.set(id, p);
  return p;
}

// A known id that the process does not hold (it was restarted while the app kept its id) gets a
// bare record when create is set.
function get(id, orCreate) {
  id = parseInt(id, 10);
  if (!(id > 255)) return null;
  return players.get(id) || (orCreate ? create(id) : null);
}

const find = f => { for (const p of players.values()) if (f(p)) return p; return null; };
// The player last placed on a device (created there, or logged in there with transRegister).
const byDevice = dev => [...players.values()].filter(p => dev && p.deviceId === dev)
  .reduce((a, p) => !a || p.devAt >= a.devAt ? p : a, null);
const byName = name => name ? find(p => p.name.toLowerCase() === name.toLowerCase()) : null;
const validName = name => /^[0-9a-zA-Z]{3,9}$/.test(name || '') && name.toLowerCase() !== 'anonymous';
const nameTaken = (name, id) => { const o = byName(name); return !!o && o.id !== id; };
const passOk = (p, pw) => !!pw && (pw === p.password || pw === p.tempPassword);

function remove(id) {
  players.delete(id);
  for (const p of players.values()) p.friendRequests = p.friendRequests.filter(r => r.from !== id);
}

const sha1 = s => crypto.createHash('sha1').update(s, 'utf8').digest('hex');

function newToken(p) {
  const t = crypto.randomBytes(16).toString('hex');
  p.tokens.push(t);
  if (p.tokens.length > 5) p.tokens.shift();
  return t;
}

// The game server's login check: the app sends SHA1hex(SHA1hex(password) + token) with a token
// from authtoken_2.php (HomeActivity, ReconnectTask).
function checkLogin(id, hash) {
  const p = get(id);
  if (!p || !hash) return false;
  hash = String(hash).toLowerCase();
  return p.tokens.some(t => [p.password, p.tempPassword].some(pw => pw && sha1(sha1(pw) + t) === hash));
}

// Takes an upload once per GUID; false if it was already taken.
function take(p, guid) {
  if (!guid || p.guids.has(guid)) return false;
  p.guids.add(guid);
  return true;
}

function addStat(p, s) { if (take(p, s.GUID || crypto.randomUUID())) p.stats.push(s); }

const when = dt => new Date(String(dt || '').replace(' ', 'T')).getTime() || 0;

// Unfinished games: those started and not ended.
function unfinishedCount(p, since) {
  let n = 0;
  for (const u of p.unfinished) if (when(u.dt) >= (since || 0)) n += u.type === 0 ? 1 : -1;
  return Math.max(0, n);
}

// Totals of a player's games against the given opponent types since a time (ms, 0 for all).
function totals(p, types, since) {
  const t = { wins: 0, losses: 0, totalPlayed: 0, highHand: 0, highPeg: 0, skunk: 0, xskunk: 0,
    twentyeight: 0, twentynine: 0, skunked: 0, xskunked: 0, winLossStreak: 0, points: 0, dt: '' };
  for (const s of p.stats) {
    if (!types.includes(s.opponentType) || when(s.dt) < since) continue;
    t.totalPlayed++;
    if (s.won) t.wins++; else t.losses++;
    for (const k of ['skunk', 'xskunk', 'twentyeight', 'twentynine', 'skunked', 'xskunked']) t[k] += s[k] ? 1 : 0;
    t.highHand = Math.max(t.highHand, s.highHand || 0);
    t.highPeg = Math.max(t.highPeg, s.highPeg || 0);
    t.winLossStreak = s.winLossStreak || 0;
    if (s.dt > t.dt) t.dt = s.dt;
    // A win scores 10 (single player: times 1, 1.5, 2 by difficulty), a skunk 5 more, a
    // double skunk 10 more.
    if (s.won) t.points += (s.opponentType < 3 ? 10 * (1 + s.opponentType / 2) : 10)
      + (s.skunk ? 5 : 0) + (s.xskunk ? 10 : 0);
  }
  return t;
}

// Single and multiplayer points; unfinished games deduct 5 each from the single player points.
// Without since (all time) they are kept as the player's points.
function points(p, since) {
  const single = Math.max(0, totals(p, [0, 1, 2], since || 0).points - 5 * unfinishedCount(p, since));
  const pts = [single, totals(p, [3], since || 0).points];
  if (!since) p.points = pts;
  return pts;
}

const level = pts => 1 + Math.floor(pts / 100);

module.exports = { players, create, get, byDevice, byName, validName, nameTaken, passOk, remove,
  sha1, newToken, checkLogin, take, addStat, unfinishedCount, totals, points, level, when };
