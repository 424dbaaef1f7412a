-- Sample data for the replacement server: the signed-in user, friends, a group, a page, news feed
-- posts, comments, a photo and notifications. ${base} becomes the server's own address; ${now} the
-- current time in seconds.
INSERT INTO signed_in VALUES ('100');
INSERT INTO profile VALUES ('100', 'Anna Rossi', '${base}/pictures/100.png', 'user', 'anna@example.org', 'female', '05/17/1990');
INSERT INTO profile VALUES ('101', 'Marco Bianchi', '${base}/pictures/101.png', 'user', NULL, 'male', NULL);
INSERT INTO profile VALUES ('102', 'Giulia Verdi', '${base}/pictures/102.png', 'user', NULL, 'female', NULL);
INSERT INTO profile VALUES ('103', 'Luca Neri', '${base}/pictures/103.png', 'user', NULL, 'male', NULL);
INSERT INTO profile VALUES ('200', 'Climbing Club', '${base}/pictures/200.png', 'group', NULL, NULL, NULL);
INSERT INTO profile VALUES ('300', 'City Library', '${base}/pictures/300.png', 'page', NULL, NULL, NULL);
INSERT INTO friend VALUES ('100', '101'), ('100', '102'), ('100', '103'), ('101', '100'), ('102', '100'), ('103', '100');
INSERT INTO group_member VALUES ('100', '200'), ('101', '200');
INSERT INTO page_fan VALUES ('100', '300');
INSERT INTO group VALUES ('200', 'Climbing Club', ${now} - 600, '101');
INSERT INTO stream_filter VALUES ('100', 'nf_100', 'newsfeed');
INSERT INTO stream (post_id, source_id, updated_time, created_time, actor_id, message, attachment, likes, comments, type, filter_key, permalink) VALUES
  ('101_1', '101', ${now} - 3600, ${now} - 3600, '101', 'Back from the mountains, what a view!',
   '{"name":"Summit","description":"Three days on the ridge","href":"${base}/pictures/summit.jpg","media":[{"src":"${base}/pictures/summit_s.jpg","href":"${base}/pictures/summit.jpg"}]}',
   '{"count":2,"user_likes":false}',
   '{"count":1,"comment_list":[{"id":"101_1_1","fromid":"102","text":"Beautiful!","time":"${now}","likes":0,"user_likes":false}]}', 247, 'nf_100', ''),
  ('102_1', '102', ${now} - 7200, ${now} - 7200, '102', 'Reading a great book this weekend', NULL,
   '{"count":0,"user_likes":false}', '{"count":0,"comment_list":[]}', 46, 'nf_100', ''),
  ('200_1', '200', ${now} - 600, ${now} - 600, '101', 'Next meeting on Saturday at the gym', NULL,
   '{"count":1,"user_likes":false}', '{"count":0,"comment_list":[]}', 46, 'nf_100', ''),
  ('300_1', '300', ${now} - 86400, ${now} - 86400, '300', 'New opening hours from Monday', NULL,
   '{"count":5,"user_likes":false}', '{"count":0,"comment_list":[]}', 46, 'nf_100', '');
INSERT INTO comment (id, post_id, object_id, text, likes, fromid, time) VALUES
  ('101_1_1', '101_1', '', 'Beautiful!', 0, '102', ${now});
INSERT INTO photo (object_id, pid, owner, src_big, caption, created, modified, album_object_id) VALUES
  ('500', '500', '101', '${base}/pictures/500.jpg', 'The ridge at dawn', ${now} - 3000, ${now} - 3000, '');
INSERT INTO notification VALUES
  ('900', '100', '101', ${now} - 300, ${now} - 300, 'Marco Bianchi commented on your post.', 'Nice one', '', 0, 1, 0, '101_1', 'stream', '${base}/pictures/icon.png'),
  ('901', '100', '102', ${now} - 200, ${now} - 200, 'Giulia Verdi likes your photo.', '', '', 0, 1, 0, '500', 'photo', '${base}/pictures/icon.png');
