// Stand-in for the app's outside servers, for local runs and tests, on this machine (the names in
// stubs/server/hosts -> 127.0.0.1): the web API (api.js) on https :443 and http :80 for every host
// name, and the socket.io game server (game.js, when present; https://n1.server.example, Engine.IO 3
// for socket.io-client 1.0.2) on the same :443. Both share the in-memory state of state.js.
const fs = require('fs'), http = require('http'), https = require('https');
const { Server } = require('socket.io');
const api = require('./api'), state = require('./state');

const p12 = fs.readFileSync(__dirname + '/../../target/standin/server.p12');  // made by setup.sh
const tls = https.createServer({ pfx: p12, passphrase: 'changeit' }, api);
const plain = http.createServer(api);
const io = new Server(tls, { allowEIO3: true });  // socket.io claims /socket.io/, api gets the rest
if (fs.existsSync(__dirname + '/game.js')) require('./game.js')(io, state);

// Idle keep-alive connections close 0.5 s after the timeout the clients are told (5 s), so a
// client never reuses one that is just being closed.
for (const s of [tls, plain]) s.keepAliveTimeout = 5500;
let up = 0;
const ready = () => { if (++up === 2) console.log('stand-in ready'); };
tls.listen(443, '127.0.0.1', ready);
plain.listen(80, '127.0.0.1', ready);
if (fs.fstatSync(0).isFIFO()) process.stdin.on('end', () => process.exit(0)).resume(); // dies with its JVM
