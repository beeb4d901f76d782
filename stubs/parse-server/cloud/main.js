// Stand-in for the app's Parse Server backend: cloud code (Parse.Cloud.define functions the app calls).
// Loaded by index.js. Each function takes the parameters the app sends (see JOBS.md) and
// answers in the shape the app reads; Parse objects returned are encoded for the client.
'use strict';

// Objects of these classes are created by the stand-in's seed data (seed.json).
const SEEDED_CLASSES = ['Institute', 'School', 'Teacher'];

// The school's enquiries not marked deleted, oldest first (read with the master key: enquiries are
// readable by the school's admin role only).
async function schoolEnquiries(schoolId) {
  const rows = await new Parse.Query('Enquiry').equalTo('schoolId', schoolId).findAll({ useMasterKey: true });
  return rows.filter((e) => e.get('isDeleted') !== true).sort((a, b) => a.createdAt - b.createdAt);
}

// Counts enquiries per name: the school's tags of fieldName first (in the order they were made,
// so unused ones count 0), then other names the enquiries carry. namesOf(enquiry) gives its names.
async function countByName(schoolId, fieldName, enquiries, namesOf) {
  const tags = await new Parse.Query('Tags').equalTo('schoolId', schoolId).findAll({ useMasterKey: true });
  const names = tags.filter((t) => t.get('fieldName') === fieldName && t.get('isDeleted') !== true)
    .sort((a, b) => a.createdAt - b.createdAt).map((t) => t.get('tagName'));
  const enquiryCount = names.map(() => 0);
  const admissionCount = names.map(() => 0);
  for (const enquiry of enquiries) {
    for (const name of new Set(namesOf(enquiry))) {
      if (!names.includes(name)) {
        names.push(name);
        enquiryCount.push(0);
        admissionCount.push(0);
      }
      enquiryCount[names.indexOf(name)]++;
      if (enquiry.get('status') === 1) admissionCount[names.indexOf(name)]++;
    }
  }
  return { names, enquiryCount, admissionCount };
}

// FirstGraphFragment: {schoolId} -> {sourceTypes, enquiryCount}. An enquiry's source is the
// picked source tags joined with ", ".
Parse.Cloud.define('function_getEnquiryDataBySourceType', async (request) => {
  const { schoolId } = request.params;
  const counts = await countByName(schoolId, 'source', await schoolEnquiries(schoolId),
    (e) => (e.get('source') ? e.get('source').split(',').map((s) => s.trim()).filter((s) => s) : []));
  return { sourceTypes: counts.names, enquiryCount: counts.enquiryCount };
});

// SecondGraphFragment: {schoolId, year} -> 12 monthly counts (January first) of the enquiries whose
// enquiryDate (else creation time) falls in that year (UTC), and of those admitted (status 1).
Parse.Cloud.define('function_getEnquiryDataMonthly', async (request) => {
  const { schoolId } = request.params;
  const year = Number(request.params.year);
  const enquiryCount = new Array(12).fill(0);
  const admissionCount = new Array(12).fill(0);
  for (const enquiry of await schoolEnquiries(schoolId)) {
    const date = enquiry.get('enquiryDate') || enquiry.createdAt;
    if (date.getUTCFullYear() !== year) continue;
    enquiryCount[date.getUTCMonth()]++;
    if (enquiry.get('status') === 1) admissionCount[date.getUTCMonth()]++;
  }
  return { enquiryCount, admissionCount };
});

// ThirdGraphFragment: {schoolId} -> {classNames, enquiryCount, admissionCount} by the classes in
// each enquiry's enquiryFor.
Parse.Cloud.define('function_getEnquiryDataByClassName', async (request) => {
  const { schoolId } = request.params;
  const counts = await countByName(schoolId, 'enquiryfor', await schoolEnquiries(schoolId),
    (e) => e.get('enquiryFor') || []);
  return { classNames: counts.names, enquiryCount: counts.enquiryCount, admissionCount: counts.admissionCount };
});

module.exports = { SEEDED_CLASSES };
