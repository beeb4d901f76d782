// Stand-in for the app's Parse Server backend: cloud code (Parse.Cloud.define functions the app calls).
// Loaded by index.js. Each function takes the parameters the app sends (see JOBS.md) and
// answers in the shape the app reads; Parse objects returned are encoded for the client.
'use strict';

// J23: SMS to selected leads. No SMS gateway here: nothing is sent, but the bookkeeping the lead's
// history (J12) reads is written: one SMSMessages row, and for each known lead and each of its
// parents' mobiles an EnquiryFollowupLog (followupType 1, smsRequestId) and an SMSMessageStatus row.
Parse.Cloud.define('function_sendSMStoLeads', async (request) => {
  const { schoolId } = request.params;
  const message = (request.params.message || '').trim();
  let leadIds;
  try {
    leadIds = JSON.parse(request.params.leadIds || '[]');
  } catch (e) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'leadIds is not a JSON array');
  }
  if (!message) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'message is empty');
  if (!Array.isArray(leadIds) || leadIds.length === 0) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'no leads');

  const acl = new Parse.ACL();
  acl.setRoleReadAccess(`${schoolId}_Admin`, true);
  acl.setRoleWriteAccess(`${schoolId}_Admin`, true);
  const row = (className, fields) => {
    const object = new Parse.Object(className, fields);
    object.setACL(acl);
    return object;
  };
  const requestId = require('crypto').randomUUID();
  const createdBy = request.user ? request.user.id : undefined;
  const leads = await new Parse.Query('Enquiry').containedIn('objectId', leadIds).limit(leadIds.length).find({ useMasterKey: true });
  const rows = [row('SMSMessages', { requestId, message, schoolId, createdBy })];
  let recipients = 0;
  for (const lead of leads) {
    for (const mobile of [lead.get('fatherMobile'), lead.get('motherMobile')].filter(Boolean)) {
      rows.push(row('EnquiryFollowupLog', { enquiryId: lead.id, followupType: 1, smsRequestId: requestId, contact: mobile, schoolId, createdBy }));
      rows.push(row('SMSMessageStatus', { requestId, PhoneNumber: mobile, enquiryId: lead.id, schoolId }));
      recipients++;
    }
  }
  await Parse.Object.saveAll(rows, { useMasterKey: true });
  return { requestId, recipients };
});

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
