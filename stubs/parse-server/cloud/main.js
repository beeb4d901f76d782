// Stand-in for the app's Parse Server backend: cloud code (Parse.Cloud.define functions the app calls).
// Loaded by index.js. Each function takes the parameters the app sends (see JOBS.md) and
// answers in the shape the app reads; Parse objects returned are encoded for the client.
'use strict';

// Objects of these classes are created by the stand-in's seed data (seed.json).
const SEEDED_CLASSES = ['Institute', 'School', 'Teacher'];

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

module.exports = { SEEDED_CLASSES };
