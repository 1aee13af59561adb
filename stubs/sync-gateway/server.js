// Stand-in for the Couchbase Sync Gateway: serves the CouchDB replication protocol
// (pouchdb-server's express-pouchdb over in-memory PouchDB) with one database,
// created at start. Usage: node server.js [port]  (or PORT=..., default 4984; DB_NAME, default evgenie_db)
'use strict';
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .defaults({ adapter: 'memory' });
const app = require('express-pouchdb')(PouchDB, { mode: 'minimumForPouchDB', overrideMode: { exclude: ['compression'] } });

const port = Number(process.argv[2] || process.env.PORT || 4984);
const dbName = process.env.DB_NAME || 'evgenie_db';

new PouchDB(dbName).info().then(() => {
  app.listen(port, '127.0.0.1', () => console.log(`sync-gateway ready on http://127.0.0.1:${port}/${dbName}`));
});
