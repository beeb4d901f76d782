// Stand-in for the app's Parse Server backend: cloud code (Parse.Cloud.define functions the app calls).
// Loaded by index.js. Each function takes the parameters the app sends and
// answers in the shape the app reads; Parse objects returned are encoded for the client.
'use strict';

// SMS to selected leads. No SMS gateway here: nothing is sent, but the bookkeeping the lead's
// history reads is written: one SMSMessages row, and for each known lead and each of its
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

// The album's thumbnails, which the backend makes. A plain stand-in: an Album row saved with a
// new image gets that same uploaded image as its thumbnailImage (no scaling).
// A file given by name only (the REST API's way) has no url yet, which the hook's answer must carry:
// both fields get the url the server gives that file.
Parse.Cloud.beforeSave('Album', async ({ object, config }) => {
  const image = object.get('image');
  if (!image || !object.dirty('image')) return;
  const url = image.url() || await config.filesController.adapter.getFileLocation(config, image.name());
  const file = Parse.File.fromJSON({ __type: 'File', name: image.name(), url });
  object.set({ image: file, thumbnailImage: file });
});

// Sign-in. A person is known by the phone number or e-mail on their staff (Teacher) rows;
// the UserId handed to the OTP functions is the objectId of their oldest live staff row.
const escapeRegex = (s) => s.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
const isLive = (t) => t.get('deleted') !== true;

// The staff rows with this phone number or e-mail (e-mail case-insensitive), oldest first.
async function staffRowsFor(value) {
  if (!value) return [];
  const byPhone = new Parse.Query('Teacher').equalTo('PhoneNumber', value);
  const byMail = new Parse.Query('Teacher').matches('EMail', `^${escapeRegex(value)}$`, 'i');
  const rows = await Parse.Query.or(byPhone, byMail).limit(1000).find({ useMasterKey: true });
  return rows.sort((a, b) => a.createdAt - b.createdAt);
}

// All staff rows of the person whose key (a staff row's objectId) is userId.
async function staffRowsOfUser(userId) {
  const row = userId && await new Parse.Query('Teacher').get(userId, { useMasterKey: true }).catch(() => null);
  if (!row) return [];
  const rows = await staffRowsFor(row.get('PhoneNumber') || row.get('EMail'));
  return rows.length ? rows : [row];
}

// LoginActivity: {PhoneNumber (a phone number or an e-mail), appName} -> {UserExists, UserId}.
Parse.Cloud.define('function_enquiryVerifyPhoneNumber', async (request) => {
  const live = (await staffRowsFor((request.params.PhoneNumber || '').trim())).filter(isLive);
  return live.length ? { UserExists: true, UserId: live[0].id } : { UserExists: false };
});

// OtpActivity: {userPhoneNumber (the UserId), installationID, appIdentifier}. No SMS here: a fresh
// 6-digit code, live for 5 minutes, is kept in the master-key-only class OTP and printed to the
// server's log, where the person trying the app reads it.
const OTP_LIFETIME_MS = 5 * 60 * 1000;
Parse.Cloud.define('requestOTPNew', async (request) => {
  const userId = request.params.userPhoneNumber;
  const rows = await staffRowsOfUser(userId);
  if (!rows.some(isLive)) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no such user');
  const old = await new Parse.Query('OTP').equalTo('userId', userId).find({ useMasterKey: true });
  await Parse.Object.destroyAll(old, { useMasterKey: true });
  const code = String(require('crypto').randomInt(0, 1000000)).padStart(6, '0');
  const otp = new Parse.Object('OTP', { userId, code, expiresAt: new Date(Date.now() + OTP_LIFETIME_MS) });
  otp.setACL(new Parse.ACL());
  await otp.save(null, { useMasterKey: true });
  const who = rows[0].get('PhoneNumber') || rows[0].get('EMail');
  console.log(`OTP for ${who} (UserId ${userId}): ${code}`);
  return true;
});

// InformationActivity: {PhoneNumber (the UserId), userOTP, installationID} -> Result 1 with the
// person's TeacherObjects, SchoolObjects and InstituteObjects when the code is theirs and live
// (it is then used up), else Result 0.
Parse.Cloud.define('function_otpcheckNew', async (request) => {
  const { PhoneNumber: userId, userOTP } = request.params;
  const otp = await new Parse.Query('OTP').equalTo('userId', userId).equalTo('code', String(userOTP))
    .greaterThan('expiresAt', new Date()).first({ useMasterKey: true });
  if (!otp) return { Result: 0 };
  await otp.destroy({ useMasterKey: true });
  const teachers = await staffRowsOfUser(userId);
  const schoolIds = [...new Set(teachers.flatMap((t) => [t.get('SchoolID'), ...(t.get('schools') || [])]).filter(Boolean))];
  const instituteIds = [...new Set(teachers.map((t) => t.get('instituteId')).filter(Boolean))];
  const schools = await new Parse.Query('School').containedIn('objectId', schoolIds).limit(1000).find({ useMasterKey: true });
  const institutes = await new Parse.Query('Institute').containedIn('objectId', instituteIds).limit(1000).find({ useMasterKey: true });
  return { Result: 1, TeacherObjects: teachers, SchoolObjects: schools, InstituteObjects: institutes };
});

// InformationActivity, after the Parse user (username = the picked staff row's objectId) signs
// in: puts that user into <schoolId>_Admin (roles 2 and 3) or <schoolId>_Teacher (role 1) for
// each of the row's schools, creating the role when missing. false when the row is gone or deleted.
Parse.Cloud.define('getRolesAccessToUser', async (request) => {
  const user = request.user;
  const row = user && await new Parse.Query('Teacher').get(user.get('username'), { useMasterKey: true }).catch(() => null);
  if (!row || !isLive(row)) return false;
  const suffix = row.get('Role') === 1 ? 'Teacher' : 'Admin';
  const schoolIds = [...new Set([row.get('SchoolID'), ...(row.get('schools') || [])].filter(Boolean))];
  for (const schoolId of schoolIds) {
    const name = `${schoolId}_${suffix}`;
    let role = await new Parse.Query(Parse.Role).equalTo('name', name).first({ useMasterKey: true });
    if (!role) {
      const acl = new Parse.ACL();
      acl.setPublicReadAccess(true);
      role = new Parse.Role(name, acl);
    }
    role.getUsers().add(user);
    await role.save(null, { useMasterKey: true });
  }
  return true;
});

// The default enquiry questions: one for each question type CustomEnquiryFromAdapter shows an
// answer for, each with the table (Enquiry, ChildAdditionalDetails, Parent: objectType 2 father,
// 3 mother) and field that NewEnquiryFormActivity writes and the register reads. Each is stored
// with a choice array, as the app expects of stored questions (the register's filter reads year's
// and source's): the choice questions offer the values of the default tags DBUtil makes, the
// others (null here) an empty one.
// [question, questionType, dataType, databaseTableName, databaseFieldName, objectType, choice, isMandatory]
const YEARS = ['2018-2019', '2019-2020', '2020-2021'];
const CLASSES = ['Playgroup', 'Nursery', 'LKG', 'UKG', 'Daycare', 'Summer Camp'];
const SOURCES = ['Employee Referral', 'Parent Referral', 'Events', 'Advertisement', 'ColdCall', 'Online Advertisement',
  'EmailCampaign', 'Others', 'Facebook', 'Pole Advertisement', 'Reference', 'Newspaper', 'Banners', 'Website'];
const DEFAULT_QUESTIONS = [
  ["Child's name", 1, 'STRING', 'Enquiry', 'kidName', 1, null, true],
  ['Gender', 4, 'STRING', 'Enquiry', 'kidGender', 1, ['Male', 'Female'], false],
  ['Date of birth', 7, 'DATE', 'Enquiry', 'dateOfBirth', 1, null, false],
  ['Enquiry for', 6, 'ARRAY', 'Enquiry', 'enquiryFor', 1, CLASSES, true],
  ['Academic year', 5, 'STRING', 'Enquiry', 'year', 1, YEARS, false],
  ["Father's name", 1, 'STRING', 'Parent', 'Name', 2, null, false],
  ["Father's mobile", 14, 'STRING', 'Parent', 'PhoneNumber', 2, null, false],
  ["Father's e-mail", 13, 'STRING', 'Parent', 'EMail', 2, null, false],
  ["Mother's name", 1, 'STRING', 'Parent', 'Name', 3, null, false],
  ["Mother's mobile", 14, 'STRING', 'Parent', 'PhoneNumber', 3, null, false],
  ["Mother's e-mail", 13, 'STRING', 'Parent', 'EMail', 3, null, false],
  ['Source', 6, 'STRING', 'Enquiry', 'source', 1, SOURCES, false],
  ['Enquiry date', 7, 'DATE', 'Enquiry', 'enquiryDate', 1, null, false],
  ['Address', 2, 'STRING', 'ChildAdditionalDetails', 'address', 1, null, false],
  ['Siblings', 3, 'NUMBER', 'ChildAdditionalDetails', 'siblings', 1, null, false],
  ['Needs school transport?', 10, 'STRING', 'ChildAdditionalDetails', 'transport', 1, null, false],
  ['Is the child toilet trained?', 11, 'STRING', 'ChildAdditionalDetails', 'toiletTrained', 1, null, false],
  ['Attended another school?', 12, 'STRING', 'ChildAdditionalDetails', 'previousSchool', 1, null, false],
  ['Preferred visiting time', 8, 'ARRAY', 'ChildAdditionalDetails', 'visitingTime', 1, null, false],
  ["Child's photo", 16, 'FILE', 'ChildAdditionalDetails', 'childPhoto', 1, null, false],
  ['Birth certificate', 17, 'FILE', 'ChildAdditionalDetails', 'birthCertificate', 1, null, false],
  ['Notes', 2, 'STRING', 'Enquiry', 'additionalNote', 1, null, false],
];

// InformationActivity: {schoolIds} -> the questions created for the schools that had none.
Parse.Cloud.define('function_enquiryQuestionValidateAndCreate', async (request) => {
  const created = [];
  for (const schoolId of request.params.schoolIds || []) {
    if (await new Parse.Query('EnquiryQuestions').equalTo('schoolId', schoolId).first({ useMasterKey: true })) continue;
    const school = await new Parse.Query('School').get(schoolId, { useMasterKey: true }).catch(() => null);
    const acl = new Parse.ACL();
    acl.setRoleReadAccess(`${schoolId}_Admin`, true);
    acl.setRoleWriteAccess(`${schoolId}_Admin`, true);
    acl.setRoleReadAccess(`${schoolId}_Teacher`, true);
    const rows = DEFAULT_QUESTIONS.map(([question, questionType, dataType, databaseTableName, databaseFieldName, objectType, choice, isMandatory], i) => {
      const q = new Parse.Object('EnquiryQuestions', {
        schoolId, question, questionType, dataType, databaseTableName, databaseFieldName, objectType, isMandatory,
        order: i + 1, isDeleted: false,
      });
      if (school && school.get('instituteId')) q.set('instituteId', school.get('instituteId'));
      q.set('choice', choice || []);
      q.setACL(acl);
      return q;
    });
    created.push(...await Parse.Object.saveAll(rows, { useMasterKey: true }));
  }
  return created;
});
