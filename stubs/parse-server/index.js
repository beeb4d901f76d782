// Stand-in for the app's Parse Server backend: starts parse-server 9 on PostgreSQL,
// listening on 127.0.0.1 only, at http://127.0.0.1:<PARSE_STUB_PORT>/parse (default port 1337).
// package.json pins express's router to 2.2.0: parse-server 9.10.0's batch route (saveAll) reads
// Layer.params, which router 2.3 no longer sets.
'use strict';

const path = require('path');
const { ParseServer } = require('parse-server');

// The files adapter stores uploads under <cwd>/files: keep them inside this folder.
process.chdir(__dirname);

const env = process.env;
const port = Number(env.PARSE_STUB_PORT || 1337);
const dbUser = env.PARSE_STUB_DB_USER || 'enquiry';
const dbPassword = env.PARSE_STUB_DB_PASSWORD || 'enquiry';
const dbHost = env.PARSE_STUB_DB_HOST || '127.0.0.1';
const dbPort = env.PARSE_STUB_DB_PORT || '5432';
const dbName = env.PARSE_STUB_DB_NAME || 'enquiry';

// The values the app sends (Constants.PARSE_PROD_APP_ID / PARSE_PROD_CLIENT_KEY; BuildConfig.DEBUG is false).
const APP_ID = 'YOUR_PARSE_PROD_APP_ID';
const CLIENT_KEY = 'YOUR_PARSE_PROD_CLIENT_KEY';
const MASTER_KEY = env.PARSE_STUB_MASTER_KEY || 'enquiry-stub-master-key';

const options = {
  appId: APP_ID,
  clientKey: CLIENT_KEY,
  masterKey: MASTER_KEY,
  databaseURI: `postgres://${dbUser}:${encodeURIComponent(dbPassword)}@${dbHost}:${dbPort}/${dbName}`,
  serverURL: `http://127.0.0.1:${port}/parse`,
  mountPath: '/parse',
  host: '127.0.0.1',
  port,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  // Cloud code that runs queries failed ("Cannot convert undefined or null to object") with direct access.
  directAccess: false,
  // Files go to files/ in this folder (no GridFS on PostgreSQL); loaded from parse-server's own dependency.
  filesAdapter: '@parse/fs-files-adapter',
  // The old Android SDK (1.13.1) creates classes as it saves, uses automatic (anonymous) users,
  // and uploads ParseFiles with only the client key, sometimes before any user is saved.
  allowClientClassCreation: true,
  enableAnonymousUsers: true,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  maxUploadSize: '100mb',
  // Users are readable by others as on the old hosted Parse (the app counts users by username).
  enforcePrivateUsers: false,
  // Real error messages in responses, to ease debugging against the stand-in.
  enableSanitizedErrorResponse: false,
  // Its log files go to run/logs here, not to the folder it was started from.
  logsFolder: path.join(__dirname, 'run', 'logs'),
};

ParseServer.startApp(options)
  .then(() => console.log(`parse-server stand-in listening on http://127.0.0.1:${port}/parse`))
  .catch((err) => {
    console.error('parse-server stand-in failed to start:', err);
    process.exit(1);
  });
