// Stand-in for the app's Parse Server backend: puts seed.json's flag fields in the schema, and loads
// its Institute, School and Teacher through the REST API with the master key, only when none of
// those classes has any object yet.
// Usage: node seed.js   (the server must be up; start.sh runs this)
'use strict';

const path = require('path');
const seed = require(path.join(__dirname, 'seed.json'));

const port = Number(process.env.PARSE_STUB_PORT || 1337);
const base = `http://127.0.0.1:${port}/parse`;
const headers = {
  'X-Parse-Application-Id': 'YOUR_PARSE_PROD_APP_ID',
  'X-Parse-Master-Key': process.env.PARSE_STUB_MASTER_KEY || 'enquiry-stub-master-key',
  'Content-Type': 'application/json',
};

async function call(method, urlPath, body) {
  const res = await fetch(base + urlPath, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${urlPath}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

// Not count: on PostgreSQL an unconstrained count is only the planner's estimate (0 until ANALYZE).
async function hasObjects(className) {
  return (await call('GET', `/classes/${className}?limit=1&keys=objectId`)).results.length > 0;
}

// Replaces "@Class" strings (also inside arrays) by the objectId seeded for that class.
function resolve(value, ids) {
  if (Array.isArray(value)) return value.map((v) => resolve(v, ids));
  if (typeof value === 'string' && value.startsWith('@') && ids[value.slice(1)]) return ids[value.slice(1)];
  return value;
}

// Adds each flag field of seed.json's "flags" to its classes' schemas (see "_flags" there).
async function ensureFlags() {
  for (const [field, classes] of Object.entries(seed.flags)) {
    for (const c of classes) {
      const res = await fetch(`${base}/schemas/${c}`, { headers });
      const fields = res.ok ? (await res.json()).fields : null;
      if (fields && fields[field]) continue;
      await call(fields ? 'PUT' : 'POST', `/schemas/${c}`, { className: c, fields: { [field]: { type: 'Boolean' } } });
    }
  }
}

async function main() {
  await ensureFlags();
  const classes = ['Institute', 'School', 'Teacher'];
  for (const c of classes) {
    if (await hasObjects(c)) {
      console.log(`seed: ${c} already has objects; nothing loaded`);
      return;
    }
  }
  const ids = {};
  for (const c of classes) {
    const data = {};
    for (const [key, value] of Object.entries(seed[c])) data[key] = resolve(value, ids);
    ids[c] = (await call('POST', `/classes/${c}`, data)).objectId;
    console.log(`seed: ${c} ${ids[c]}`);
  }
}

main().catch((err) => {
  console.error('seed failed:', err.message);
  process.exit(1);
});
