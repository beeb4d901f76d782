// Stand-in for the app's Parse Server backend: cloud code (Parse.Cloud.define functions the app calls).
// Loaded by index.js. Each function takes the parameters the app sends (see JOBS.md) and
// answers in the shape the app reads; Parse objects returned are encoded for the client.
'use strict';

// Objects of these classes are created by the stand-in's seed data (seed.json).
const SEEDED_CLASSES = ['Institute', 'School', 'Teacher'];

module.exports = { SEEDED_CLASSES };
