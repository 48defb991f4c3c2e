// Stand-in for the app's game server (socket.io, https://n1.server.example), for local runs and
// tests; server.js loads it into the web API's process, and it shares that API's players and auth
// tokens (state.js). It answers the client's two emits, opCustom(opCode, params) and
// opJoin(lobby, rejoin), with OpResponse {opCode, returnCode, params} and event {opCode, params}
// as client/ConnectionHandler.java reads them (notes: shared/notes/client.md sections 1-2).
// Lobby, rooms, friends, messages and ratings are kept in memory; a game left unfinished goes to
// the players' stats in state.js (lost by the one who left). The clients end a game at 121 and
// keep that result themselves. Messages are objects keyed by decimal strings; key 10 is the
// command.
const crypto = require('crypto');

const EV_GAME = 110, EV_LOBBY = 111, EV_ROOM = 112;
// Command codes: the ordinals of model/Commands.Command.
const C = {};
`CHAT USER_JOINED USER_LEFT LOBBY_DATA CARD_DATA CREATE_ROOM ROOM_CREATED ROOM_CREATED_CONFIRM ROOM_JOINED
ROOM_JOIN_FAIL ROOM_FULL ROOM_LEFT ROOM_DROPPED ABANDON REQUEST_LOBBY_DATA JOIN_ROOM GAME_START GAME_OVER
DEAL_CARDS DEAL_DONE TIMER_OFFSET PLAYER_DISCARD PLAYER_READY CUT_CARD CARD_PLAY PLAY_GO DO_SHOW DO_SHOW_START
GAME_OWNER PLAY_TIME_EXPIRED PLAY_AGAIN PLAY_AGAIN_REJECTED PING DISCONNECT KICK_PLAYER REJOIN_ROOM
ROOM_REJOIN_FAIL ROOM_REJOINED FINAL_ROOM_LEFT PLAYER_CACHE GET_PLAYER_CACHE SERVER_MESSAGE MANUAL_SCORE
MANUAL_SCORE_RESULT REQUEST_MUG MUG_SCORE_RESULT REQUEST_OPP_TIMER DEAL_CUT_CARD FRIEND_REQUEST
FRIEND_REQUEST_SENT FRIEND_CONFIRM FRIEND_IGNORE FRIEND_CONFIRM_SENT FRIEND_IGNORE_SENT FRIEND_LIST
FRIEND_MESSAGE FRIEND_MESSAGE_LIST FRIEND_MESSAGE_READ FRIEND_MESSAGE_DELETE FRIEND_HIDE GOLD_UPDATE
REQUEST_CONTEST_DATA LOBBY_CONTEST_DATA CONTEST_CREATED_OLD CONTEST_CREATED_CONFIRM_OLD CONTEST_JOINED_OLD
RATE_PLAYER RATED_STATUS RATING_REQUEST RATING_DETAILS REQUEST_PLAYER_DATA PLAYER_INFO LOGIN_ACK FRIEND_DELETE
NOTIFY_PM LOG_ERROR SAVE_ADDRESS SAVED_GAME_LIST FORFEIT PLAYER_CACHE_SAVED RESCHEDULE OPP_FORFEIT
CONTEST_CREATED CONTEST_CREATED_CONFIRM CONTEST_JOINED`.split(/\s+/).forEach((n, i) => { C[n] = i; });
C.NOTIFY_INVITE = 90; C.VERSUS_REQUEST = 91;

module.exports = function (io, state) {
  const online = new Map();    // player id -> its socket
  const rooms = new Map();     // room id (the room's name, made unique) -> room
  const pms = [];              // private messages {id, from, to, fromName, subject, text, status (1 read), dt}
  let pmId = 0;

  // Per-player game-server data, on the state's player record.
  const g = p => p.game || (p.game = { friends: new Map(), ratings: new Map(), gold: 0 });
  const send = (id, opCode, params) => { const s = online.get(id); if (s) s.emit('event', { opCode, params }); };
  const toLobby = (params, except) => {
    for (const [id, s] of online) if (s.data.lobby && !(except || []).includes(id)) s.emit('event', { opCode: EV_LOBBY, params });
  };
  const multi = p => p.stats.filter(s => s.opponentType === 3);
  const level = p => state.level(state.points(p)[1]);
  const rating = p => { const r = [...g(p).ratings.values()]; return r.length ? r.reduce((a, x) => a + x.rating, 0) / r.length : 0; };
  // How viewer v sees p: 0 asked v to be friends, 1 asked by v, 2 friend, 3 friend v hid; -1 none.
  const friendType = (v, p) => { const f = g(v).friends.get(p.id);
    return f ? (f.hidden ? 3 : 2) : v.friendRequests.some(r => r.from === p.id) ? 0 : p.friendRequests.some(r => r.from === v.id) ? 1 : -1; };
  // A player as ConnectionHandler.getPlayerInfo reads it (key 11 lands in the avatar id).
  const pmap = (p, v) => ({ 10: p.id, 11: p.avatarId, 12: level(p), 13: p.name, 14: p.customAvatar ? 1 : 0,
    15: online.has(p.id) ? 1 : 0, 16: v ? Math.max(friendType(v, p), 0) : 0,
    17: v ? pms.filter(m => m.from === p.id && m.to === v.id && !m.status).length : 0, 18: rating(p),
    19: Math.round(state.points(p)[1]), 20: p.stats.length, 21: multi(p).filter(s => s.manual).length, 22: p.address ? 1 : 0 });

  // Rooms. The lobby packs its create options: time limit in the room type, flags in the max
  // level (1 manual count, 2 muggins, 4 chat, 8 private), the invited friend in the end time.
  // The room list's keys, as ConnectionHandler.getRoomInfos passes them on to RoomInfo.
  const roomMap = r => { const o = state.get(r.players[0]);
    return { 10: r.id, 11: 2, 12: r.limit, 15: r.created, 16: r.password ? 1 : 0, 17: r.private, 18: r.id,
      19: r.flags & 1 ? 0 : 1, 20: r.flags & 2 ? 1 : 0, 21: { 0: pmap(o) }, 22: r.bestOf, 23: r.gold,
      24: r.flags & 4 ? 1 : 0, 25: r.rated, 26: r.start, 29: r.invited, 30: r.minLevel }; };
  // ROOM_CREATED(_CONFIRM), keys as ConnectionHandler reads them.
  const createdMap = (r, cmd) => { const o = state.get(r.players[0]);
    return { 10: cmd, 11: r.id, 12: r.limit, 13: o.id, 14: o.avatarId, 15: level(o), 16: r.minLevel, 17: r.flags,
      19: r.created, 20: r.rated, 21: '', 22: o.name, 23: r.scheduled, 24: r.contest, 25: o.customAvatar ? 1 : 0,
      26: r.bestOf, 27: r.gold, 28: rating(o), 31: r.start, 32: r.invited }; };
  // ROOM_JOINED for the lobby and the room: the one joining player.
  const joinedMap = (r, p) => ({ 10: C.ROOM_JOINED, 11: r.id, 12: p.id, 13: p.avatarId, 14: level(p), 15: p.name,
    16: p.customAvatar ? 1 : 0, 17: r.players.indexOf(p.id), 18: rating(p) });
  const roomOf = p => [...rooms.values()].find(r => r.players.includes(p.id));
  const opp = (r, p) => r.players.find(id => id !== p.id);

  function lobbyData(contest) {
    const rs = {}, ps = {};
    let i = 0;
    for (const r of rooms.values()) if (!r.started && r.players.length < 2 && !!r.contest === contest) rs[i++] = roomMap(r);
    for (const [id, s] of online) if (s.data.lobby && state.get(id)) ps[id] = state.get(id).name;
    return { 10: contest ? C.LOBBY_CONTEST_DATA : C.LOBBY_DATA, 11: rs, 13: ps };
  }

  function serverMessage(p) {
    const m = multi(p), today = new Date().setHours(0, 0, 0, 0);
    return { 10: C.SERVER_MESSAGE, 11: m.filter(s => state.when(s.dt) >= today).length, 12: '2.6.5', 13: '',
      14: m.length ? state.when(m[0].dt) : 0, 15: 2, 16: g(p).gold };
  }

  function friendList(p) {
    const list = {};
    let i = 0;
    const ids = new Set([...g(p).friends.keys(), ...p.friendRequests.map(r => r.from)]);
    for (const o of state.players.values()) if (o.friendRequests.some(r => r.from === p.id)) ids.add(o.id);
    for (const id of ids) { const o = state.get(id); if (o) list[i++] = pmap(o, p); }
    send(p.id, EV_GAME, { 10: C.FRIEND_LIST, 11: list });
  }

  function create(p, a) {
    leave(p);
    const name = String(a[13] || '').trim() || p.name;
    let id = name;
    for (let n = 2; rooms.has(id); n++) id = name + ' ' + n;
    const r = { id, password: String(a[14] || ''), limit: a[10] | 0, bestOf: a[12] | 0, rated: a[15] | 0,
      private: a[16] | 0, minLevel: a[17] | 0, flags: a[18] | 0, contest: a[19] | 0, scheduled: a[20] | 0,
      start: +a[21] || 0, invited: +a[22] || 0, gold: a[23] | 0, created: Date.now(), players: [p.id], key: 0 };
    rooms.set(id, r);
    send(p.id, EV_GAME, createdMap(r, r.contest ? C.CONTEST_CREATED_CONFIRM : C.ROOM_CREATED_CONFIRM));
    toLobby(createdMap(r, r.contest ? C.CONTEST_CREATED : C.ROOM_CREATED), [p.id]);
    if (r.invited) send(r.invited, EV_GAME, { 10: C.NOTIFY_INVITE, 11: p.id, 12: level(p), 13: id, 14: r.gold });
  }

  function join(p, id, a) {
    const r = rooms.get(id), fail = why => send(p.id, EV_GAME, { 10: C.ROOM_JOIN_FAIL, 11: id, 12: why });
    if (!r || r.players.includes(p.id)) return fail('The game is no longer available.');
    if (r.players.length >= 2) return send(p.id, EV_GAME, { 10: C.ROOM_FULL, 11: id });
    if (r.password && String(a[10] || '') !== r.password) return fail('Incorrect password.');
    if (r.invited && r.invited !== p.id) return fail('The game is for an invited friend.');
    if (level(p) < r.minLevel) return fail('Your level is too low for this game.');
    leave(p);
    r.players.push(p.id);
    const o = state.get(r.players[0]);
    send(p.id, EV_GAME, { 10: r.contest ? C.CONTEST_JOINED : C.ROOM_JOINED, 11: id, 12: r.limit, 13: r.rated,
      14: r.private, 15: { 0: pmap(o, p), 1: pmap(p, p) }, 16: r.bestOf, 17: r.gold, 18: 1, 19: r.rated, 20: r.start });
    send(o.id, EV_ROOM, joinedMap(r, p));
    toLobby(joinedMap(r, p), r.players);
    toLobby({ 10: C.ROOM_FULL, 11: id }, r.players);
  }

  // A player leaves its room (abandon, new room, disconnect): the other is told, the lobby drops
  // the room, and leaving a game under way loses it.
  function leave(p) {
    const r = roomOf(p);
    if (!r) return;
    rooms.delete(r.id);
    const o = state.get(opp(r, p));
    if (o) send(o.id, EV_ROOM, { 10: C.ROOM_LEFT, 11: ++r.key, 12: 1, 13: pmap(p) });
    if (o && r.started && !r.over) {
      const dt = new Date().toISOString().replace('T', ' ').slice(0, 19), manual = r.flags & 1;
      state.addStat(o, { opponentType: 3, opponentId: p.id, won: 1, manual, dt });
      state.addStat(p, { opponentType: 3, opponentId: o.id, won: 0, manual, dt });
    }
    toLobby({ 10: C.ROOM_DROPPED, 11: r.id });
  }

  // The game part: the server deals, cuts and shows; the clients peg and count.
  function deck() {
    const d = [...Array(52).keys()];
    for (let i = 51; i > 0; i--) { const j = crypto.randomInt(i + 1); [d[i], d[j]] = [d[j], d[i]]; }
    return d;
  }
  const inGame = (p, f) => { const r = roomOf(p); if (r && r.players.length === 2) f(r, opp(r, p)); };
  const toRoom = (r, params) => { params[11] = ++r.key; for (const id of r.players) send(id, EV_ROOM, params); };
  const toOpp = (op, cmd, extra) => (p, m) => inGame(p, (r, o) => send(o, op, Object.assign({ 10: cmd, 11: ++r.key }, extra && extra(p, m))));

  // Commands on op 110, by code: (player, message).
  const H = {
    [C.CHAT]: (p, m) => { const line = { 10: C.CHAT, 11: p.name + ': ' + m[11] };
      if (m[12]) toLobby(line); else inGame(p, r => r.players.forEach(id => send(id, EV_ROOM, line))); },
    [C.FRIEND_REQUEST]: (p, m) => {
      const t = state.byName(String(m[11] || '')), known = t && friendType(p, t) >= 0;
      if (t && t !== p && !known) { t.friendRequests.push({ from: p.id, dt: Date.now() }); friendList(t); }
      send(p.id, EV_GAME, { 10: C.FRIEND_REQUEST_SENT, 11: !t || t === p ? 0 : known ? 2 : 1 });
      friendList(p);
    },
    [C.FRIEND_CONFIRM]: (p, m) => {
      const t = state.get(m[11]);
      if (t && friendType(p, t) === 0) {
        p.friendRequests = p.friendRequests.filter(r => r.from !== t.id);
        g(p).friends.set(t.id, {}); g(t).friends.set(p.id, {});
        friendList(t);
      }
      send(p.id, EV_GAME, { 10: C.FRIEND_CONFIRM_SENT });
      friendList(p);
    },
    [C.FRIEND_IGNORE]: (p, m) => {
      p.friendRequests = p.friendRequests.filter(r => r.from !== +m[11]);
      send(p.id, EV_GAME, { 10: C.FRIEND_IGNORE_SENT });
      friendList(p);
    },
    [C.FRIEND_DELETE]: (p, m) => {
      const t = state.get(m[11]);
      if (!t) return;
      g(p).friends.delete(t.id); g(t).friends.delete(p.id);
      p.friendRequests = p.friendRequests.filter(r => r.from !== t.id);
      t.friendRequests = t.friendRequests.filter(r => r.from !== p.id);
      friendList(p); friendList(t);
    },
    [C.FRIEND_HIDE]: (p, m) => { const f = g(p).friends.get(+m[11]); if (f) f.hidden = !f.hidden; friendList(p); },
    [C.FRIEND_LIST]: p => friendList(p),
    [C.FRIEND_MESSAGE]: (p, m) => {
      const t = state.get(m[11]);
      if (!t || !g(p).friends.has(t.id)) return;
      const pm = { id: ++pmId, from: p.id, to: t.id, fromName: p.name, subject: String(m[12] || ''),
        text: String(m[13] || ''), status: 0, dt: Date.now() };
      pms.push(pm);
      send(p.id, EV_GAME, { 10: C.FRIEND_MESSAGE });
      send(t.id, EV_GAME, { 10: C.NOTIFY_PM, 11: p.id, 12: level(p), 13: p.name, 14: pm.subject, 15: pm.text, 16: pm.id });
      friendList(t);
    },
    [C.FRIEND_MESSAGE_LIST]: (p, m) => {
      const id = +m[11], list = {};
      pms.filter(x => (x.from === id && x.to === p.id) || (x.from === p.id && x.to === id)).forEach((x, i) => {
        list[i] = { 10: x.id, 11: x.from, 12: x.to, 13: x.fromName, 14: x.text, 15: x.status, 16: x.dt }; });
      send(p.id, EV_GAME, { 10: C.FRIEND_MESSAGE_LIST, 11: list });
    },
    [C.FRIEND_MESSAGE_READ]: (p, m) => {
      for (const x of pms) if (x.id === +m[11] && x.to === p.id) x.status = 1;
      friendList(p);
    },
    [C.FRIEND_MESSAGE_DELETE]: (p, m) => {
      const i = pms.findIndex(x => x.id === +m[11] && (x.to === p.id || x.from === p.id));
      if (i >= 0) pms.splice(i, 1);
    },
    // A rating: stars (1-5) and a description (an index of the app's entries_player_rating).
    [C.RATE_PLAYER]: (p, m) => { const t = state.get(m[11]); if (t && t !== p) g(t).ratings.set(p.id, { rating: +m[12] || 0, type: m[13] | 0 }); },
    [C.RATING_REQUEST]: (p, m) => {
      const t = state.get(m[11]), n = {};
      if (!t) return;
      const o = { 10: C.RATING_DETAILS, 11: t.id, 12: t.name, 13: rating(t) };
      for (const r of g(t).ratings.values()) n[r.type] = (n[r.type] || 0) + 1;
      let k = 14;
      for (const type in n) { o[k++] = +type; o[k++] = n[type]; }
      send(p.id, EV_GAME, o);
    },
    [C.VERSUS_REQUEST]: (p, m) => {
      const t = state.get(m[11]);
      const wins = (a, b) => multi(a).filter(s => s.opponentId === b.id && s.won).length;
      if (t) send(p.id, EV_GAME, { 10: C.VERSUS_REQUEST, 11: t.id, 12: t.name, 13: wins(p, t), 14: wins(t, p) });
    },
    [C.REQUEST_PLAYER_DATA]: (p, m) => { const t = state.get(m[11]); if (t) send(p.id, EV_GAME, { 10: C.PLAYER_INFO, 11: pmap(t, p) }); },
    [C.REQUEST_GOLD_UPDATE]: p => send(p.id, EV_GAME, { 10: C.GOLD_UPDATE, 11: g(p).gold, 12: 0 }),
    [C.SAVED_GAME_LIST]: p => send(p.id, EV_GAME, { 10: C.SAVED_GAME_LIST, 11: {} }),
    [C.REQUEST_CONTEST_DATA]: p => send(p.id, EV_GAME, lobbyData(true)),
    [C.ABANDON]: p => leave(p),
    [C.DISCONNECT]: p => leave(p),   // a player logging out leaves its room at once

    // The game: both players' GAME_START start it (the creator's flag is 1).
    [C.GAME_START]: p => inGame(p, r => {
      (r.ready = r.ready || new Set()).add(p.id);
      if (r.ready.size < 2) return;
      Object.assign(r, { ready: new Set(), started: true, over: false, totals: {}, cuts: deck() });
      r.players.forEach((id, i) => send(id, EV_ROOM, { 10: C.GAME_START, 11: ++r.key, 12: i ? 0 : 1 }));
      toLobby({ 10: C.GAME_START, 11: r.id }, r.players);
    }),
    // The cuts take the card at the position the player tapped (12) of those left.
    [C.DEAL_CUT_CARD]: (p, m) => inGame(p, r => {
      if (!r.cuts || !r.cuts.length) r.cuts = deck();
      toRoom(r, { 10: C.DEAL_CUT_CARD, 12: r.cuts.splice((m[12] >>> 0) % r.cuts.length, 1)[0], 13: p.id });
    }),
    [C.DEAL_CARDS]: p => inGame(p, r => {
      Object.assign(r, { deck: deck(), hands: {}, crib: {} });
      for (const id of r.players) { r.hands[id] = r.deck.splice(0, 6); send(id, EV_GAME, { 10: C.CARD_DATA, 11: ++r.key, 12: r.hands[id] }); }
    }),
    [C.PLAYER_DISCARD]: (p, m) => inGame(p, (r, o) => { (r.crib || (r.crib = {}))[p.id] = [m[12], m[13]]; send(o, EV_GAME, { 10: C.PLAYER_DISCARD, 11: ++r.key }); }),
    [C.CUT_CARD]: (p, m) => inGame(p, r => { if (r.deck) toRoom(r, { 10: C.CUT_CARD, 12: r.deck.splice((m[12] >>> 0) % r.deck.length, 1)[0] }); }),
    [C.CARD_PLAY]: toOpp(EV_ROOM, C.CARD_PLAY, (p, m) => ({ 12: m[12], 13: m[13], 14: p.id })),
    [C.PLAY_GO]: toOpp(EV_ROOM, C.PLAY_GO, p => ({ 12: p.id })),
    // The show: own four, the other's four, the other's two discards.
    [C.DO_SHOW]: p => inGame(p, (r, o) => {
      if (!r.hands) return;
      const keep = id => r.hands[id].filter(c => !(r.crib[id] || []).includes(c));
      send(p.id, EV_GAME, { 10: C.DO_SHOW, 11: ++r.key, 12: [...keep(p.id), ...keep(o), ...(r.crib[o] || [])] });
    }),
    // Manual counting: a claim is echoed to both with the claimer's running total.
    [C.MANUAL_SCORE]: (p, m) => inGame(p, r => {
      r.totals[p.id] = (r.totals[p.id] || 0) + (m[13] | 0);
      toRoom(r, { 10: C.MANUAL_SCORE_RESULT, 12: p.id, 13: m[12], 14: m[13] | 0, 15: r.totals[p.id] });
    }),
    [C.REQUEST_MUG]: (p, m) => inGame(p, (r, o) => {
      r.totals[p.id] = (r.totals[p.id] || 0) + (m[13] | 0);
      toRoom(r, { 10: C.MUG_SCORE_RESULT, 12: o, 13: m[12], 14: m[13] | 0, 15: r.totals[p.id] });
    }),
    [C.PLAYER_READY]: toOpp(EV_GAME, C.PLAYER_READY),
    // The turn limit (the room's time limit, 99 none): a player waiting on the other asks; once the
    // room has had no move for the limit, the other's time has expired and it leaves the game,
    // else the asker gets the seconds since the last move.
    [C.REQUEST_OPP_TIMER]: p => inGame(p, (r, o) => {
      const idle = Math.floor((Date.now() - (r.moved || 0)) / 1000);
      if (r.limit >= 99 || idle < r.limit) return send(p.id, EV_GAME, { 10: C.TIMER_OFFSET, 11: ++r.key, 12: idle });
      send(o, EV_GAME, { 10: C.PLAY_TIME_EXPIRED });
      leave(state.get(o));
    }),
    // Play again or not is asked once a game is over, so leaving after it loses nothing.
    [C.PLAY_AGAIN]: (p, m) => { inGame(p, r => { r.over = true; }); toOpp(EV_GAME, C.PLAY_AGAIN)(p, m); },
    [C.PLAY_AGAIN_REJECTED]: (p, m) => { inGame(p, r => { r.over = true; }); toOpp(EV_GAME, C.PLAY_AGAIN_REJECTED)(p, m); },
  };

  io.on('connection', sock => {
    let me = null;
    sock.on('opCustom', (op, m) => {
      m = m || {};
      if (op === '109') {           // login: the player id and SHA1(SHA1(password) + auth token)
        const id = parseInt(m[0], 10);
        if (!state.checkLogin(id, String(m[1] || '').split('|')[0])) {
          return sock.emit('OpResponse', { opCode: 109, returnCode: 1, params: { 1: 'Login Refused' } });
        }
        me = state.get(id);
        const old = online.get(id);
        online.set(id, sock);
        if (old && old !== sock) old.disconnect(true);
        return sock.emit('OpResponse', { opCode: 109, returnCode: 0, params: serverMessage(me) });
      }
      if (!me) return;
      if (op === '255') {           // create, join or rejoin a room
        const a = m[248] || {}, id = String(m[255] || '');
        if (a[11] === 'Rejoin') send(me.id, EV_GAME, { 10: C.ROOM_REJOIN_FAIL, 11: id, 12: 'No saved game.' });
        else if (a[13] != null) create(me, a);
        else join(me, id, a);
      } else if (op === '110' && H[m[10]]) {
        const r = m[10] !== C.CHAT && m[10] !== C.REQUEST_OPP_TIMER && roomOf(me);
        if (r) r.moved = Date.now();
        H[m[10]](me, m);
      }
    });
    sock.on('opJoin', () => {
      if (!me) return;
      const first = !sock.data.lobby;
      sock.data.lobby = true;
      send(me.id, EV_GAME, lobbyData(false));
      if (first) toLobby({ 10: C.USER_JOINED, 11: me.name, 12: me.id }, [me.id]);
      sock.emit('OpResponse', { opCode: 255, returnCode: 0, params: {} });
    });
    sock.on('disconnect', () => {
      if (!me || online.get(me.id) !== sock) return;
      leave(me);
      online.delete(me.id);
      toLobby({ 10: C.USER_LEFT, 12: me.id });
    });
  });
};
