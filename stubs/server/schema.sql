-- The replacement server's data: the social network's FQL tables as the app queries them, and the
-- app backend's users, configurations and invitations. JSON-valued columns hold JSON text.
CREATE TABLE signed_in (uid VARCHAR PRIMARY KEY);
CREATE TABLE profile (id VARCHAR PRIMARY KEY, name VARCHAR, pic_square VARCHAR, type VARCHAR,
  email VARCHAR, gender VARCHAR, birthday VARCHAR);
CREATE TABLE friend (uid1 VARCHAR, uid2 VARCHAR);
CREATE TABLE group_member (uid VARCHAR, gid VARCHAR);
CREATE TABLE page_fan (uid VARCHAR, page_id VARCHAR);
CREATE TABLE group (gid VARCHAR PRIMARY KEY, name VARCHAR, update_time BIGINT, owner VARCHAR);
CREATE TABLE stream_filter (uid VARCHAR, filter_key VARCHAR, type VARCHAR);
CREATE TABLE stream (post_id VARCHAR PRIMARY KEY, app_id VARCHAR, source_id VARCHAR, updated_time BIGINT,
  created_time BIGINT, attribution VARCHAR, actor_id VARCHAR, target_id VARCHAR, message VARCHAR,
  app_data VARCHAR, action_links VARCHAR, attachment VARCHAR, likes VARCHAR DEFAULT '{"count":0,"user_likes":false}',
  privacy VARCHAR, permalink VARCHAR, tagged_ids VARCHAR, message_tags VARCHAR, description VARCHAR,
  description_tags VARCHAR, type BIGINT, comments VARCHAR DEFAULT '{"count":0,"comment_list":[]}', filter_key VARCHAR);
CREATE TABLE comment (id VARCHAR PRIMARY KEY, post_id VARCHAR, object_id VARCHAR, text VARCHAR,
  likes INT DEFAULT 0, user_likes VARCHAR DEFAULT 'false', fromid VARCHAR, time BIGINT);
CREATE TABLE photo (object_id VARCHAR PRIMARY KEY, pid VARCHAR, owner VARCHAR, src_big VARCHAR, caption VARCHAR,
  created BIGINT, modified BIGINT, album_object_id VARCHAR, like_info VARCHAR DEFAULT '{"like_count":0,"user_likes":0}',
  comment_info VARCHAR DEFAULT '{"comment_count":0}');
CREATE TABLE notification (notification_id VARCHAR PRIMARY KEY, recipient_id VARCHAR, sender_id VARCHAR,
  created_time BIGINT, updated_time BIGINT, title_text VARCHAR, body_text VARCHAR, href VARCHAR, app_id BIGINT,
  is_unread INT, is_hidden INT, object_id VARCHAR, object_type VARCHAR, icon_url VARCHAR);
CREATE TABLE picture (path VARCHAR PRIMARY KEY, content VARBINARY);
CREATE TABLE app_user (uid VARCHAR PRIMARY KEY, fbauth VARCHAR, c2dmid VARCHAR, email VARCHAR, gender VARCHAR,
  birthday VARCHAR, version VARCHAR, premium INT DEFAULT 0, configuration VARCHAR, registered BIGINT);
CREATE TABLE invitation (uid VARCHAR, invited VARCHAR, sent BIGINT);
CREATE TABLE app_release (version VARCHAR);
CREATE ALIAS ME FOR "server.ReplacementServer.me";
