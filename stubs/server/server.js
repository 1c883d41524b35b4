// Stand-in backend for the Squads app, written for this app: REST on PORT (8080), socket.io 2 chat and chat files on CHAT_PORT (3001), in-memory state seeded from seed.json.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const crypto = require('crypto');
const express = require('express');
const multer = require('multer');
const socketIo = require('socket.io');

const PORT = Number(process.env.PORT) || 8080;
const CHAT_PORT = Number(process.env.CHAT_PORT) || 3001;
const APP_URL = `http://${process.env.APP_HOST || 'appserver.example'}:${PORT}/`;
const CHAT_URL = `http://${process.env.CHAT_HOST || 'chatserver.example'}:${CHAT_PORT}/`;
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const upload = multer({ storage: multer.memoryStorage() });
const PROFILE_FIELDS = ['first_name', 'last_name', 'email', 'gender', 'age', 'about', 'where_you_work', 'education', 'school',
  'instagram_id', 'instagram_token', 'instagram_post', 'instagram_link', 'relationship_status', 'is_smoke', 'is_drink', 'smoke_weed',
  'are_active', 'location', 'city', 'state', 'location_lat', 'location_long', 'sign', 'show_age', 'hide_profile',
  'notification_sound', 'notification_status', 'distance', 'min_age', 'max_age', 'mobile_no', 'social_key', 'social_type', 'status'];
const EDITABLE_FIELDS = PROFILE_FIELDS.filter(field => !['mobile_no', 'social_key', 'social_type', 'status', 'distance', 'min_age', 'max_age'].includes(field));
const socketsByUser = new Map();
let state;

const newId = () => crypto.randomBytes(12).toString('hex');
const iso = (time = Date.now()) => new Date(time).toISOString();
const ok = (message, result, extra) => Object.assign({ status: 200, message }, result === undefined ? {} : { result }, extra);
const fail = (message, status = 400) => ({ status, message });
const digits = text => String(text || '').replace(/\D/g, '').slice(-10);
const parseJson = (text, fallback) => { try { return typeof text === 'string' ? JSON.parse(text) : (text || fallback); } catch (e) { return fallback; } };
const page = (list, p) => list.slice(Number(p.offset) || 0, (Number(p.offset) || 0) + (Number(p.limit) || list.length || 1));
const capitalized = text => String(text || '').charAt(0).toUpperCase() + String(text || '').slice(1);

function reset() {
  state = { settings: Object.assign({}, seed.settings), users: new Map(), invitations: new Map(), squads: new Map(), matches: new Map(),
    notifications: [], messages: [], reports: [], mobileInvitations: [], files: new Map(), chatFiles: new Map(), instagram: new Map() };
  for (const [name, data] of Object.entries(seed.files)) state.files.set(name, { buffer: Buffer.from(data, 'base64'), mimetype: 'image/png' });
  for (const user of seed.users) state.users.set(user._id, Object.assign(newUser(), user));
  for (const [fromId, toId] of seed.friends) addInvitation(fromId, toId, 'accepted');
  for (const squad of seed.squads) state.squads.set(squad._id, Object.assign({ left: [], likes: [], status: 'active', created_at: iso() }, squad));
}

function newUser(fields) {
  const user = { _id: newId(), token: newId() + newId(), password: '', image: [], interested_in: [], hide_profile: 'no', notification_sound: 'yes',
    notification_status: 'yes', distance: '501', min_age: '18', max_age: '60', status: '1', show_age: 'yes', created_at: iso(), last_seen: iso() };
  for (const field of PROFILE_FIELDS) if (user[field] === undefined) user[field] = '';
  return Object.assign(user, fields);
}

// ---- views -------------------------------------------------------------------------------------
const nameOf = user => user ? `${capitalized(user.first_name)} ${capitalized(user.last_name)}`.trim() : 'Someone';
const imagesOf = user => user.image.length ? user.image : [{ image: seed.default_user_image }];
const activeUser = id => { const user = state.users.get(id); return user && !user.deleted ? user : null; };

function profileOf(user) {
  const view = { _id: user._id };
  for (const field of PROFILE_FIELDS) if (!(field.startsWith('location_') && !user[field])) view[field] = String(user[field] || '');
  view.image = user.image;
  view.interested_in = user.interested_in.map(id => seed.interests.find(interest => interest._id === id)).filter(Boolean);
  view.active_squad_status = activeSquadOf(user._id) ? 'yes' : 'no';
  view.online_status = socketsByUser.has(user._id) ? '1' : '0';
  view.last_seen = user.last_seen;
  return view;
}

function selfUser(user) { return Object.assign(profileOf(user), { token: user.token }); }

function otherUser(user, me) {
  const view = profileOf(user);
  for (const secret of ['social_key', 'social_type', 'instagram_token', 'email']) delete view[secret];
  const invitation = invitationBetween(me._id, user._id);
  view.image = imagesOf(user);
  view.is_friend = friendStatus(me._id, user._id);
  view.invitation_id = invitation ? invitation._id : '';
  view.is_match_squads = sharesOrMatchesSquad(me._id, user._id) ? 'yes' : 'no';
  view.block_status = state.reports.some(report => report.from_id === me._id && report.to_id === user._id) ? 'block' : 'unblock';
  return view;
}

function brief(user, me) {
  return { _id: user._id, user_id: user._id, first_name: user.first_name, last_name: user.last_name, image: imagesOf(user), age: user.age,
    gender: user.gender, about: user.about, location: user.location, city: user.city, state: user.state, mobile_number: user.mobile_no,
    mobile: user.mobile_no, is_friend: me ? friendStatus(me._id, user._id) : 'no', in_squad: activeSquadOf(user._id) ? 'yes' : 'no' };
}

// ---- friends -----------------------------------------------------------------------------------
function addInvitation(fromId, toId, status) {
  const invitation = { _id: newId(), from_id: fromId, to_id: toId, status, created_at: iso() };
  state.invitations.set(invitation._id, invitation);
  return invitation;
}

function invitationBetween(firstId, secondId) {
  return [...state.invitations.values()].find(invitation => ['pending', 'accepted'].includes(invitation.status) &&
    ((invitation.from_id === firstId && invitation.to_id === secondId) || (invitation.from_id === secondId && invitation.to_id === firstId)));
}

function friendStatus(meId, otherId) {
  const invitation = invitationBetween(meId, otherId);
  if (!invitation) return 'no';
  if (invitation.status === 'accepted') return 'yes';
  return invitation.from_id === meId ? 'delete' : 'accept';
}

function friendsOf(meId) {
  return [...state.invitations.values()].filter(invitation => invitation.status === 'accepted' && (invitation.from_id === meId || invitation.to_id === meId))
    .map(invitation => ({ invitation, user: activeUser(invitation.from_id === meId ? invitation.to_id : invitation.from_id) })).filter(friend => friend.user);
}

// ---- squads ------------------------------------------------------------------------------------
const squadExpired = squad => state.settings.expiry_status !== 'no' && Date.now() > Date.parse(squad.created_at) + Number(state.settings.expiry_time) * 3600e3;
const squadActive = squad => squad.status === 'active' && !squadExpired(squad);
const activeSquadOf = userId => [...state.squads.values()].find(squad => squadActive(squad) && squad.users.includes(userId));
const matchBetween = (firstId, secondId) => [...state.matches.values()].find(match => match.status === 'active' && match.squads.includes(firstId) && match.squads.includes(secondId));
const usersOf = ids => ids.map(activeUser).filter(Boolean);

function categoryOf(squad) {
  const category = seed.categories.find(item => item._id === squad.category_id) || seed.categories.find(item => item.category_name === 'Other');
  return { _id: squad.category_id, category_name: squad.category_name || category.category_name, name: squad.category_name || category.category_name, image: category.image };
}

function squadView(squad, me) {
  const mine = activeSquadOf(me._id);
  const member = squad.users.includes(me._id);
  const matched = mine && matchBetween(mine._id, squad._id);
  const likable = mine && !member && !matched && !mine.likes.includes(squad._id) && squadActive(squad);
  return { _id: squad._id, user_id: squad.user_id, squads_location: squad.location, squads_location_lat: squad.lat, squads_location_long: squad.long,
    squads_lat_long: [Number(squad.long) || 0, Number(squad.lat) || 0], city: squad.city, state: squad.state, description: squad.description,
    status: squadActive(squad) ? 'active' : 'inactive', created_at: squad.created_at,
    end_time: iso(Date.parse(squad.created_at) + Number(state.settings.expiry_time) * 3600e3), type: member ? 'my_squad' : 'squad',
    min_age: squad.min_age, max_age: squad.max_age, distance: squad.distance, squad_users_detail: usersOf(squadActive(squad) ? squad.users : squad.users.concat(squad.left)).map(user => brief(user, me)),
    category_detail: [categoryOf(squad)], is_expired: squadExpired(squad) ? 'yes' : 'no', is_like: likable ? 'yes' : 'no',
    is_chat: member || matched ? 'yes' : 'no', is_leave: member && squadActive(squad) ? 'yes' : 'no', is_match: matched ? 'yes' : 'no' };
}

function sidesOf(match, meId) {
  const [first, second] = match.squads.map(id => state.squads.get(id));
  return first.users.includes(meId) || first.left.includes(meId) ? [first, second] : [second, first];
}

function matchView(match, me, forChat) {
  const [mine, other] = sidesOf(match, me._id);
  const members = forChat ? usersOf(mine.users).map(user => Object.assign(brief(user, me), { is_my_member: 'yes' })) : [];
  return { _id: match._id, user_id: other.user_id, type: 'my_match', squads_location: other.location, squads_location_lat: other.lat,
    squads_location_long: other.long, description: other.description, created_at: match.created_at, status: match.status,
    squad_users_detail: members.concat(usersOf(other.users).map(user => Object.assign(brief(user, me), { is_my_member: 'no' }))),
    category_detail: [categoryOf(other)], squad_details: [{ _id: other._id, squads_location: other.location, description: other.description }],
    is_match: 'yes', is_chat: match.status === 'active' ? 'yes' : 'no', is_expired: 'no', is_leave: 'no', is_like: 'no' };
}

function sharesOrMatchesSquad(meId, otherId) {
  const mine = activeSquadOf(meId);
  const theirs = activeSquadOf(otherId);
  return Boolean(mine && theirs && (mine === theirs || matchBetween(mine._id, theirs._id)));
}

function groupMembers(groupId) {
  const squad = state.squads.get(groupId);
  if (squad) return squad.users;
  const match = state.matches.get(groupId);
  return match ? match.squads.flatMap(id => state.squads.get(id).users) : [];
}

function distanceKm(latitude1, longitude1, latitude2, longitude2) {
  const radians = degrees => degrees * Math.PI / 180;
  const a = Math.sin(radians(latitude2 - latitude1) / 2) ** 2 + Math.cos(radians(latitude1)) * Math.cos(radians(latitude2)) * Math.sin(radians(longitude2 - longitude1) / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(a));
}

function swipeCandidates(me, mine) {
  const maximumDistance = Number(me.distance) || 501;
  return [...state.squads.values()].filter(squad => squadActive(squad) && squad !== mine && !squad.users.includes(me._id) &&
    !mine.likes.includes(squad._id) && !matchBetween(mine._id, squad._id) && !squad.users.some(id => mine.users.includes(id)))
    .filter(squad => maximumDistance >= 500 || !mine.lat || !squad.lat || distanceKm(+mine.lat, +mine.long, +squad.lat, +squad.long) <= maximumDistance)
    .filter(squad => usersOf(squad.users).every(user => !Number(user.age) || (Number(user.age) >= (Number(me.min_age) || 0) && Number(user.age) <= (Number(me.max_age) || 200))))
    .sort((first, second) => second.created_at.localeCompare(first.created_at));
}

function leaveSquad(squad, userId) {
  squad.users = squad.users.filter(id => id !== userId);
  squad.left.push(userId);
  emitTo([userId], 'groupRemoved', { group_id: squad._id, from_id: userId });
  if (squad.user_id === userId && squad.users.length) squad.user_id = squad.users[0];
  for (const memberId of squad.users) notify(memberId, 'leave_squad', squad._id, 'Squad update', `<b>${nameOf(state.users.get(userId))}</b> left your squad.`, userId);
  if (squad.users.length < 2 && squad.status === 'active') {
    squad.status = 'closed';
    for (const match of state.matches.values()) if (match.squads.includes(squad._id) && match.status === 'active') match.status = 'closed';
    emitTo(squad.users, 'groupRemoved', { group_id: squad._id, from_id: userId });
    for (const memberId of squad.users) notify(memberId, 'add_squad', squad._id, 'Squad ended', 'Your squad has ended. Create a new squad to keep swiping.', userId);
  }
}

// ---- notifications -----------------------------------------------------------------------------
function notify(toId, type, squadId, title, message, fromId) {
  state.notifications.push({ _id: newId(), user_to_id: toId, user_from_id: fromId || '', squad_id: squadId, notification_type: type, title,
    message, status: '0', created_at: iso() });
}

// ---- REST handlers -----------------------------------------------------------------------------
function findByEmail(email) {
  return [...state.users.values()].find(user => !user.deleted && email && user.email.toLowerCase() === String(email).trim().toLowerCase());
}

function deviceUpdate(user, p) {
  for (const field of ['device_key', 'device_type', 'notification_key', 'device_info']) if (p[field] !== undefined) user[field] = p[field];
}

const publicRoutes = {
  'user-login'(p) {
    let user;
    if (p.social_key) {
      user = [...state.users.values()].find(item => !item.deleted && item.social_key === p.social_key) || findByEmail(p.email);
      if (!user) return ok('Please complete your registration.', { status: '2', email: p.email || '', first_name: p.first_name || '', last_name: p.last_name || '', social_key: p.social_key });
      if (!user.social_key) Object.assign(user, { social_key: p.social_key, social_type: p.social_type || 'facebook' });
    } else {
      user = findByEmail(p.email);
      const autoLogin = p.social_type === undefined;
      if (!user) return autoLogin ? fail('Your session has expired. Please log in again.', 204) : fail('No account found for this email. Please create an account first.');
      if (!p.password || user.password !== p.password) return autoLogin ? fail('Your session has expired. Please log in again.', 204) : fail('The password is incorrect. Forgot it? Reset Password');
    }
    deviceUpdate(user, p);
    return ok('Logged in successfully.', selfUser(user));
  },
  register(p) {
    const email = String(p.email || '').trim();
    if (!email) return fail('Email is required.');
    if (findByEmail(email)) return fail('This email is already registered. Log in or Reset Password');
    if (!p.social_key && !p.password) return fail('Password is required.');
    const user = newUser({ email, password: p.password || '', first_name: p.first_name || '', last_name: p.last_name || '', social_key: p.social_key || '',
      social_type: p.social_type || 'email', invite_code: p.code || '' });
    deviceUpdate(user, p);
    state.users.set(user._id, user);
    return ok('Your account has been created.', selfUser(user));
  },
  'forgot-password'(p) {
    const user = findByEmail(p.email);
    return user ? ok(`We have sent password reset instructions to ${user.email}.`) : fail('No account found for this email.');
  },
  pages(p) {
    const content = seed.pages[p.type];
    return content ? ok('', Object.assign({ _id: p.type, type: p.type }, content)) : fail('Page not found.');
  },
  'about-app'() { return ok('', seed.about); },
};

const userRoutes = {
  'edit-profile'(p, me) {
    if (p.email && p.email.trim().toLowerCase() !== me.email.toLowerCase() && findByEmail(p.email)) return fail('This email is already used by another account.');
    for (const field of EDITABLE_FIELDS) if (p[field] !== undefined && !(field === 'email' && !p.email.trim())) me[field] = field === 'email' ? p.email.trim() : p[field];
    if (p.image !== undefined) me.image = parseJson(p.image, []).filter(item => item && item.image).map(item => ({ image: String(item.image) }));
    if (p.interested_in !== undefined) me.interested_in = parseJson(p.interested_in, []).map(item => String(item && item._id !== undefined ? item._id : item)).filter(Boolean);
    return ok('Your profile has been updated.', selfUser(me));
  },
  'save-filters'(p, me) {
    for (const field of ['distance', 'min_age', 'max_age']) if (p[field] !== undefined) me[field] = String(p[field]);
    return ok('Your filters have been saved.', selfUser(me));
  },
  'update-mobile-number'(p, me) {
    const number = String(p.mobile_number || p.mobile_no || '').trim();
    if (!digits(number)) return fail('Please enter a valid mobile number.');
    if ([...state.users.values()].some(user => !user.deleted && user !== me && digits(user.mobile_no) === digits(number))) return fail('This mobile number is already used by another account.');
    me.mobile_no = number;
    return ok('Your mobile number has been updated.');
  },
  'add-social'(p, me) {
    Object.assign(me, { instagram_id: p.instagram_id || '', instagram_token: p.instagram_token || '', instagram_post: p.instagram_post || '' });
    return ok(me.instagram_id ? 'Instagram connected.' : 'Instagram disconnected.');
  },
  'delete-user'(p, me) {
    const squad = activeSquadOf(me._id);
    if (squad) leaveSquad(squad, me._id);
    for (const invitation of state.invitations.values()) if (invitation.from_id === me._id || invitation.to_id === me._id) invitation.status = 'deleted';
    me.deleted = true;
    return ok('Your account has been deleted.');
  },
  'user-details'(p, me) {
    const user = activeUser(p._id);
    return user ? ok('', otherUser(user, me)) : fail('This user is no longer available.');
  },
  'user-list'(p, me) {
    const mine = activeSquadOf(me._id);
    if (mine) return ok('You are already in an active squad. Leave it to create a new one.', squadView(mine, me), { create_squad_status: 'no' });
    const search = String(p.search || '').trim().toLowerCase();
    const friendIds = friendsOf(me._id).map(friend => friend.user._id);
    const users = [...state.users.values()].filter(user => !user.deleted && user !== me && user.hide_profile !== 'yes' &&
      (!search || [`${user.first_name} ${user.last_name}`, user.email, user.mobile_no].some(text => String(text).toLowerCase().includes(search))))
      .sort((first, second) => friendIds.includes(second._id) - friendIds.includes(first._id));
    const list = page(users, p).map(user => brief(user, me));
    return list.length ? ok('', list, { create_squad_status: 'yes' }) : fail('No users found. Invite your friends to join Squads.');
  },
  'send-invitation'(p, me) {
    const user = activeUser(p.to_id);
    if (!user || user === me) return fail('This user is no longer available.');
    const status = friendStatus(me._id, user._id);
    if (status !== 'no') return fail({ yes: 'You are already friends.', delete: 'Friend request already sent.', accept: `${nameOf(user)} has already sent you a friend request.` }[status]);
    addInvitation(me._id, user._id, 'pending');
    notify(user._id, 'user', me._id, 'Friend request', `<b>${nameOf(me)}</b> sent you a friend request.`, me._id);
    return ok('Friend request sent.');
  },
  'update-invitation-status'(p, me) {
    const invitation = state.invitations.get(p.invitation_id);
    if (!invitation || invitation.status !== 'pending' || ![invitation.from_id, invitation.to_id].includes(me._id)) return fail('This friend request is no longer available.');
    if (p.status === 'deleted') {
      invitation.status = 'deleted';
      return ok('Friend request cancelled.');
    }
    if (invitation.to_id !== me._id || !['accepted', 'rejected'].includes(p.status)) return fail('This friend request cannot be changed.');
    invitation.status = p.status;
    if (p.status === 'rejected') return ok('Friend request rejected.');
    notify(invitation.from_id, 'user', me._id, 'Friend request accepted', `<b>${nameOf(me)}</b> accepted your friend request.`, me._id);
    return ok('Friend request accepted.');
  },
  unfriend(p, me) {
    const invitation = state.invitations.get(p.invitation_id || p._id);
    if (!invitation || invitation.status !== 'accepted' || ![invitation.from_id, invitation.to_id].includes(me._id)) return fail('You are not friends.');
    invitation.status = 'unfriended';
    return ok('Removed from your friends.');
  },
  'report-user'(p, me) {
    if (!activeUser(p.to_id)) return fail('This user is no longer available.');
    state.reports.push({ _id: newId(), from_id: me._id, to_id: p.to_id, reason: p.reason || '', created_at: iso() });
    return ok('Thank you. The user has been reported.');
  },
  'friend-list'(p, me) {
    const friends = friendsOf(me._id).map(({ invitation, user }) => Object.assign(brief(user, me), { _id: invitation._id, invitation_id: invitation._id, user_id: user._id }));
    const requests = [...state.invitations.values()].filter(invitation => invitation.status === 'pending' && (invitation.to_id === me._id || invitation.from_id === me._id))
      .map(invitation => ({ invitation, user: activeUser(invitation.to_id === me._id ? invitation.from_id : invitation.to_id) })).filter(request => request.user)
      .map(({ invitation, user }) => Object.assign(brief(user, me), { _id: invitation._id, invitation_id: invitation._id, user_id: user._id, is_delete: invitation.from_id === me._id ? 'yes' : 'no' }));
    return ok(friends.length || requests.length ? '' : 'No friends yet. Invite your friends to join Squads.', { friends: page(friends, p), friends_request: requests });
  },
  'invite-friend-list'(p, me) {
    const result = { exist_users: [], not_friends: [], my_friend_list: [] };
    const seen = new Set();
    for (const contact of parseJson(p.mobile_numbers, [])) {
      const number = digits(contact.mobile_number);
      if (!number || seen.has(number) || number === digits(me.mobile_no)) continue;
      seen.add(number);
      const user = [...state.users.values()].find(item => !item.deleted && digits(item.mobile_no) === number);
      if (!user) {
        result.not_friends.push({ first_name: contact.first_name || '', last_name: contact.last_name || '', mobile_number: contact.mobile_number, image: [] });
        continue;
      }
      const invitation = invitationBetween(me._id, user._id);
      const view = Object.assign(brief(user, me), { invitation_id: invitation ? invitation._id : '' });
      if (invitation && invitation.status === 'accepted') {
        result.my_friend_list.push(view);
      } else {
        const mutual = friendsOf(user._id).filter(friend => friendStatus(me._id, friend.user._id) === 'yes').length;
        result.exist_users.push(Object.assign(view, { is_sent: invitation && invitation.from_id === me._id ? 'yes' : 'no', mutual_friends_count: String(mutual) }));
      }
    }
    return ok('', result);
  },
  'mobile-invitation'(p, me) {
    const contacts = parseJson(p.users_json, []);
    for (const contact of contacts) state.mobileInvitations.push({ from_id: me._id, mobile_number: contact.mobile_number, first_name: contact.first_name || '', created_at: iso() });
    return ok(`Invitation sent to ${contacts.length} contact${contacts.length === 1 ? '' : 's'}.`);
  },
  'interested-in'() { return ok('', seed.interests); },
  'categories-list'() {
    const used = [...state.squads.values()].filter(squadActive).map(squad => squad.category_id);
    return ok('', { categories: seed.categories, squads_cat: seed.categories.filter(category => used.includes(category._id)) });
  },
  'add-squads'(p, me) { return saveSquad(p, me, null); },
  'edit-squads'(p, me) {
    const squad = state.squads.get(p.squad_id);
    if (!squad || !squadActive(squad) || !squad.users.includes(me._id)) return fail('This squad is no longer active.');
    if (squad.user_id !== me._id) return fail('Only the squad creator can edit this squad.');
    return saveSquad(p, me, squad);
  },
  'my-squad-details'(p, me) {
    const squad = p._id ? state.squads.get(p._id) : activeSquadOf(me._id);
    return squad && (squad.users.includes(me._id) || squad.left.includes(me._id)) ? ok('', squadView(squad, me))
      : fail('You are not in a squad right now. Click here to create your squad.');
  },
  'squad-details'(p, me) {
    const squad = state.squads.get(p._id);
    if (squad) return ok('', squadView(squad, me));
    const match = state.matches.get(p._id);
    return match && groupMembers(match._id).includes(me._id) ? ok('', matchView(match, me, false)) : fail('This squad is no longer available.');
  },
  'squads-list'(p, me) {
    const mine = activeSquadOf(me._id);
    if (!mine) return fail('You need an active squad to start swiping. Create your squad from the menu.');
    const list = page(swipeCandidates(me, mine), p).map(squad => squadView(squad, me));
    return list.length ? ok('', list) : fail('No more squads around you right now. Change your filters or check back later.');
  },
  'like-squads'(p, me) {
    const mine = activeSquadOf(me._id);
    if (!mine) return fail('You need an active squad to like other squads. Click here to create your squad.');
    const target = state.squads.get(p.squad_id);
    if (!target || !squadActive(target)) return fail('This squad is no longer available.');
    if (target === mine) return fail('You cannot like your own squad.');
    let match = matchBetween(mine._id, target._id);
    if (!mine.likes.includes(target._id)) {
      mine.likes.push(target._id);
      for (const userId of target.users) notify(userId, 'squad', mine._id, 'New like', `<b>${usersOf(mine.users).map(nameOf).join(', ')}</b> liked your squad.`, me._id);
      if (!match && target.likes.includes(mine._id)) {
        match = { _id: newId(), squads: [mine._id, target._id], status: 'active', created_at: iso() };
        state.matches.set(match._id, match);
        for (const userId of mine.users.concat(target.users)) notify(userId, 'match', match._id, "It's a match!", 'Your squad matched with another squad. Start chatting now!', me._id);
      }
    }
    return ok(match ? "It's a match!" : 'Squad liked.', { squads_count: String(swipeCandidates(me, mine).length), last_match_id: match ? match._id : '',
      to_squad: squadView(target, me), squads: squadView(mine, me), is_match: match ? 'yes' : 'no' });
  },
  'my-squads-list'(p, me) {
    const squads = [...state.squads.values()].filter(squad => squad.users.includes(me._id)).sort((first, second) => second.created_at.localeCompare(first.created_at));
    const list = page(squads, p).map(squad => squadView(squad, me));
    return list.length ? ok('', list) : fail('You are not in any squad yet. Click here to create your squad.');
  },
  'my-match-squads-list'(p, me) {
    const matches = [...state.matches.values()].filter(match => match.status === 'active' && groupMembers(match._id).includes(me._id))
      .sort((first, second) => second.created_at.localeCompare(first.created_at));
    const list = page(matches, p).map(match => matchView(match, me, false));
    return list.length ? ok('', list) : fail('No matched squads yet, keep swiping!');
  },
  'my-match-squad-details'(p, me) {
    const match = state.matches.get(p._id);
    return match && groupMembers(match._id).includes(me._id) ? ok('', matchView(match, me, false)) : fail('This match is no longer available, keep swiping!');
  },
  'leave-squad'(p, me) {
    const squad = state.squads.get(p.squad_id) || activeSquadOf(me._id);
    if (!squad || !squad.users.includes(me._id)) return fail('You are not a member of this squad.');
    leaveSquad(squad, me._id);
    return ok('You have left the squad.');
  },
  'unmatch-squad'(p, me) {
    const match = state.matches.get(p._id);
    if (!match || match.status !== 'active' || !groupMembers(match._id).includes(me._id)) return fail('This match is no longer available.');
    const members = groupMembers(match._id);
    match.status = 'unmatched';
    emitTo(members, 'groupRemoved', { group_id: match._id, from_id: me._id });
    for (const userId of members) if (userId !== me._id) notify(userId, 'unmatch', match._id, 'Unmatched', `<b>${nameOf(me)}</b> unmatched your squads.`, me._id);
    return ok('The squads have been unmatched.');
  },
  'notification-list'(p, me) {
    const mine = state.notifications.filter(item => item.user_to_id === me._id).reverse();
    const list = page(mine, p);
    const result = list.map(item => Object.assign({}, item, { notification_count: String(mine.filter(other => other.status === '0').length) }));
    list.forEach(item => { item.status = '1'; });
    return result.length ? ok('', result) : fail('No notifications yet. Keep swiping to find squads near you!');
  },
  'delete-notification'(p, me) {
    const before = state.notifications.length;
    state.notifications = state.notifications.filter(item => item.user_to_id !== me._id || (p.delete_all !== 'all' && item._id !== p.notification_id));
    return before === state.notifications.length ? fail('Notification not found.') : ok(p.delete_all === 'all' ? 'All notifications deleted.' : 'Notification deleted.');
  },
  'my-squads-chat-list'(p, me) {
    const mine = activeSquadOf(me._id);
    const peers = new Map(friendsOf(me._id).map(({ invitation, user }) => [user._id, invitation._id]));
    for (const message of state.messages) {
      if (message.group_id) continue;
      const peerId = message.from_id === me._id ? message.to_id : message.to_id === me._id ? message.from_id : null;
      if (peerId && activeUser(peerId) && !peers.has(peerId)) peers.set(peerId, message.uuid);
    }
    const rows = [...peers].map(([userId, rowId]) => ({ _id: rowId, type: 'user', from_id: me._id, to_id: userId, status: '1', user_detail: brief(activeUser(userId), me) }));
    const list = page((mine ? [squadView(mine, me)] : []).concat(rows), p);
    return list.length ? ok('', list) : fail('No conversations yet. Add friends to start chatting.');
  },
  'chat-squads-list'(p, me) {
    const matches = [...state.matches.values()].filter(match => match.status === 'active' && groupMembers(match._id).includes(me._id));
    const list = page(matches.map(match => matchView(match, me, true)), p);
    return list.length ? ok('', list) : fail('No matched squads yet, keep swiping!');
  },
  'chat-detail'(p, me) {
    if (!p._id) return ok('', { _id: '', type: 'user', squad_users_detail: [], category_detail: [] });
    const match = state.matches.get(p._id);
    if (match && groupMembers(match._id).includes(me._id)) return ok('', matchView(match, me, true));
    const squad = state.squads.get(p._id);
    return squad && (squad.users.includes(me._id) || squad.left.includes(me._id)) ? ok('', squadView(squad, me)) : fail('This chat is no longer available.');
  },
  'user-chat-history'(p, me) {
    const history = state.messages.filter(message => message.from_id === me._id || (!message.group_id && message.to_id === me._id) ||
      (message.group_id && groupMembers(message.group_id).includes(me._id))).slice().reverse();
    return ok('', history.map(message => {
      const sender = state.users.get(message.from_id);
      return { uuid: message.uuid, from_id: message.from_id, to_id: message.to_id, group_id: message.group_id, from_name: message.from_name,
        to_image: sender ? imagesOf(sender)[0].image : state.settings.admin_image, msg_type: message.msg_type, message: message.message,
        squad_type: message.squad_type, is_sent: '1', created_at: message.created_at };
    }));
  },
};

function saveSquad(p, me, squad) {
  const mine = activeSquadOf(me._id);
  if (!squad && mine) return fail('You are already in an active squad. Leave it before creating a new one.');
  const memberIds = p.squads_users === undefined && squad ? squad.users : [me._id].concat(String(p.squads_users || '').split(',').map(id => id.trim()).filter(id => id && id !== me._id));
  for (const id of memberIds) {
    const user = activeUser(id);
    if (!user) return fail('One of the selected users is no longer available.');
    const other = activeSquadOf(id);
    if (other && other !== squad) return fail(`${nameOf(user)} is already in another squad.`);
  }
  if (memberIds.length < 2) return fail('Add at least one friend to your squad.');
  const category = seed.categories.find(item => item._id === p.category_id);
  const target = squad || { _id: newId(), user_id: me._id, users: [], left: [], likes: [], status: 'active', created_at: iso() };
  const added = memberIds.filter(id => id !== me._id && !target.users.includes(id));
  Object.assign(target, { users: memberIds, location: p.squad_location || target.location || '', city: p.city || target.city || '', state: p.state || target.state || '',
    lat: p.squad_location_lat || target.lat || '', long: p.squad_location_long || target.long || '', min_age: p.min_age || target.min_age || me.min_age,
    max_age: p.max_age || target.max_age || me.max_age, distance: p.distance || target.distance || me.distance,
    description: p.description !== undefined ? p.description : target.description || '', category_id: category ? category._id : '',
    category_name: category && category.category_name !== 'Other' ? category.category_name : (p.category_name || target.category_name || 'Other') });
  state.squads.set(target._id, target);
  for (const id of added) notify(id, 'my_squad', target._id, 'New squad', `<b>${nameOf(me)}</b> added you to a squad.`, me._id);
  return ok(squad ? 'Your squad has been updated.' : 'Your squad has been created.', { squad_id: target._id });
}

// ---- REST server -------------------------------------------------------------------------------
const app = express();
app.use(express.urlencoded({ extended: false }));
app.use(express.json());

function sendFile(store) {
  return (req, res) => {
    const file = store().get(req.params.name);
    if (!file) return res.status(404).send('Not found');
    res.type(file.mimetype || 'application/octet-stream').send(file.buffer);
  };
}
app.get('/uploads/:name', sendFile(() => state.files));
app.get('/instagram/media/:name', (req, res) => res.type('image/png').send(state.files.get('instagram.png').buffer));

app.get('/baseurl', (req, res) => res.json({ base_url: APP_URL, message: '', user_image: `${APP_URL}uploads/`, category_image: `${APP_URL}uploads/`,
  chat_image: `${CHAT_URL}files/`, is_updates_android: state.settings.is_updates_android, update_msg: state.settings.update_msg, isAddressUpdated: 'no',
  expiry_status: state.settings.expiry_status, expiry_time: Number(state.settings.expiry_time) || 24, admin_id: state.settings.admin_id,
  admin_name: state.settings.admin_name, admin_image: state.settings.admin_image, admin_url: `${APP_URL}uploads/`, welcome_slider: seed.welcome_slider,
  education: seed.education, doc_type: seed.doc_type, is_instagram: 'yes' }));

app.post('/upload-image', upload.single('file'), (req, res) => {
  if (!req.file) return res.json(fail('Please choose an image to upload.'));
  const name = `${req.get('type') || 'user'}_${Date.now()}_${crypto.randomBytes(3).toString('hex')}${path.extname(req.file.originalname || '') || '.jpg'}`;
  state.files.set(name, { buffer: req.file.buffer, mimetype: req.file.mimetype });
  res.json(ok('Image uploaded.', { image: name }));
});

// Instagram stand-in: authorize redirects with a token, users/self and users/self/media/recent answer in the legacy v1 shape.
app.get('/instagram/oauth/authorize', (req, res) => {
  const account = { id: String(17841400000000 + state.instagram.size + 1), token: `IGQ${newId()}` };
  account.username = `squads_insta_${state.instagram.size + 1}`;
  account.media = [1, 2, 3].map(number => ({ id: `${account.id}_${number}`, url: `${APP_URL}instagram/media/${account.id}_${number}.png` }));
  state.instagram.set(account.token, account);
  res.redirect(`${req.query.redirect_uri || `${APP_URL}instagram/redirect`}#access_token=${account.token}`);
});
app.get('/instagram/redirect', (req, res) => res.send('<html><body>Instagram connected. You can close this page.</body></html>'));
function instagramAccount(req, res) {
  const account = state.instagram.get(req.query.access_token);
  if (!account) res.status(400).json({ meta: { code: 400, error_type: 'OAuthAccessTokenException', error_message: 'The access_token provided is invalid.' } });
  return account;
}
app.get('/instagram/v1/users/self', (req, res) => {
  const account = instagramAccount(req, res);
  if (account) res.json({ meta: { code: 200 }, data: { id: account.id, username: account.username, full_name: account.username, profile_picture: account.media[0].url, counts: { media: account.media.length } } });
});
app.get('/instagram/v1/users/self/media/recent', (req, res) => {
  const account = instagramAccount(req, res);
  if (account) res.json({ meta: { code: 200 }, data: account.media.map(item => ({ id: item.id, type: 'image', user: { id: account.id, username: account.username },
    images: { thumbnail: { url: item.url, width: 150, height: 150 }, low_resolution: { url: item.url, width: 320, height: 320 }, standard_resolution: { url: item.url, width: 640, height: 640 } } })) });
});

// Test control: reset to seed, change settings, read the whole state.
app.post('/_test/reset', (req, res) => { reset(); res.json(ok('State reset to seed.')); });
app.post('/_test/set', (req, res) => {
  const p = Object.assign({}, req.query, req.body);
  for (const key of Object.keys(seed.settings)) if (p[key] !== undefined) state.settings[key] = key === 'expiry_time' ? Number(p[key]) : String(p[key]);
  res.json(ok('Settings changed.', state.settings));
});
app.get('/_test/state', (req, res) => res.json(Object.fromEntries(Object.entries(state).map(([key, value]) =>
  [key, value instanceof Map ? (['files', 'chatFiles'].includes(key) ? [...value.keys()] : [...value.values()]) : value]))));

app.all('/:name', (req, res) => {
  const p = Object.assign({}, req.query, req.body);
  const name = req.params.name;
  if (publicRoutes[name]) return res.json(publicRoutes[name](p));
  if (!userRoutes[name]) return res.status(404).json(fail(`Unknown call ${name}.`, 404));
  const token = req.get('token') || p.token;
  const me = [...state.users.values()].find(user => !user.deleted && token && user.token === token);
  res.json(me ? userRoutes[name](p, me) : fail('Your session has expired. Please log in again.'));
});
app.use((error, req, res, next) => res.json(fail(error.message, 500)));

// ---- chat server: socket.io plus chat file upload and download ----------------------------------
const chatApp = express();
chatApp.post('/upload-file', upload.single('file'), (req, res) => {
  if (!req.file) return res.json({ success: '0', msg: 'No file received.' });
  const name = `chat_${Date.now()}_${crypto.randomBytes(3).toString('hex')}${path.extname(req.file.originalname || '')}`;
  state.chatFiles.set(name, { buffer: req.file.buffer, mimetype: req.file.mimetype });
  res.json({ success: '1', file_name: name, file_size: String(req.file.size) });
});
chatApp.get('/files/:name', sendFile(() => state.chatFiles));
const chatServer = http.createServer(chatApp);
const io = socketIo(chatServer);

function emitTo(userIds, event, payload) {
  for (const userId of new Set(userIds)) for (const socket of socketsByUser.get(userId) || []) socket.emit(event, payload);
}

function recipientsOf(data, senderId) {
  return (data.group_id ? groupMembers(data.group_id) : [data.to_id]).filter(id => id && id !== senderId);
}

function onlineStatus(userId) {
  const user = state.users.get(userId);
  const online = socketsByUser.has(userId);
  return { user_id: userId, online_status: online ? 1 : 0, msg: online ? 'online' : 'offline', last_seen: user ? user.last_seen : iso() };
}

io.on('connection', socket => {
  const data = raw => parseJson(raw, {});
  const answer = (ack, payload) => { if (typeof ack === 'function') ack(payload); };
  socket.on('login', (raw, ack) => {
    const request = data(raw);
    const user = [...state.users.values()].find(item => !item.deleted && request.token && item.token === request.token);
    if (!user) return answer(ack, { success: 0, msg: 'Invalid token. Please log in again.' });
    socket.userId = user._id;
    if (!socketsByUser.has(user._id)) socketsByUser.set(user._id, new Set());
    socketsByUser.get(user._id).add(socket);
    answer(ack, { success: 1, msg: 'Logged in to chat.', result: brief(user) });
    socket.broadcast.emit('changeUserOnlineStatus', onlineStatus(user._id));
  });
  socket.on('join_room', (room, ack) => {
    socket.join(String(room));
    answer(ack, { success: 1, msg: `Joined ${room}.` });
  });
  socket.on('privateMessage', (raw, ack) => {
    const request = data(raw);
    if (!socket.userId) return answer(ack, { success: 0, msg: 'Please log in to chat first.' });
    const sender = state.users.get(socket.userId);
    let message = state.messages.find(item => request.uuid && item.uuid === request.uuid);
    if (!message) {
      message = { uuid: request.uuid || newId(), from_id: sender._id, from_name: request.from_name || nameOf(sender), to_id: request.to_id || '',
        to_name: request.to_name || '', group_id: request.group_id || '', msg_type: request.msg_type || 'msg', message: String(request.message || ''),
        squad_type: request.squad_type || '', chat_type: request.chat_type || (request.group_id ? 'squads' : 'user'), created_at: iso() };
      state.messages.push(message);
      emitTo(recipientsOf(message, sender._id), 'privateMessage', { success: 1, result: Object.assign({}, message, { current_time: message.created_at, profile_image: imagesOf(sender)[0].image }) });
    }
    answer(ack, { success: 1, msg: 'Message sent.', result: message });
  });
  for (const [event, text] of [['startPrivateTyping', name => `${name} is typing...`], ['stopPrivateTyping', () => 'online']]) {
    socket.on(event, raw => {
      const request = data(raw);
      if (!socket.userId) return;
      const name = request.from_name || nameOf(state.users.get(socket.userId));
      emitTo(recipientsOf(request, socket.userId), event, { from_id: socket.userId, from_name: name, to_id: request.to_id || '', group_id: request.group_id || '', message: text(name) });
    });
  }
  socket.on('getUserInfo', (raw, ack) => {
    const request = data(raw);
    const user = activeUser(request.to_id);
    if (!user) return answer(ack, { success: 1, result: { _id: request.to_id, members: groupMembers(request.to_id) } });
    const status = onlineStatus(user._id);
    answer(ack, { success: 1, result: Object.assign(brief(user), { online_status: String(status.online_status), last_seen: status.last_seen }) });
    socket.emit('changeUserOnlineStatus', status);
  });
  socket.on('disconnect', () => {
    const sockets = socketsByUser.get(socket.userId);
    if (!sockets) return;
    sockets.delete(socket);
    if (sockets.size) return;
    socketsByUser.delete(socket.userId);
    const user = state.users.get(socket.userId);
    if (user) user.last_seen = iso();
    io.emit('changeUserOnlineStatus', onlineStatus(socket.userId));
  });
});

reset();
const BIND = process.env.BIND || '127.0.0.1';
app.listen(PORT, BIND, () => console.log(`Squads stand-in REST server listening on port ${PORT} (${APP_URL})`));
chatServer.listen(CHAT_PORT, BIND, () => console.log(`Squads stand-in chat server (socket.io 2, uploads) listening on port ${CHAT_PORT} (${CHAT_URL})`));
