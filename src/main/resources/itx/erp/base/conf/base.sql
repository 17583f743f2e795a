create table if not exists base__setting (
  setting_id integer primary key autoincrement,
  setting_code text,
  text_value text
);

create table if not exists base__user (
  user_id integer primary key autoincrement,
  username text,
  password text,
  user_type text,
  email text,
  firstname text,
  lastname text,
  activated integer,
  edited text,
  created text
);

create table if not exists base__user_group (
  user_group_id integer primary key autoincrement,
  group_name text,
  sort integer,
  edited text,
  created text
);

create table if not exists base__user_group_link (
  user_group_link_id integer primary key autoincrement,
  user_id integer,
  user_group_id integer
);

create table if not exists base__user_permission (
  user_permission_id integer primary key autoincrement,
  user_id integer,
  group_id integer,
  ref_object text,
  ref_id integer,
  access_method text,
  edited text,
  created text
);

create table if not exists base__capability (
  capability_id integer primary key autoincrement,
  user_id integer,
  capability_code text
);

create table if not exists base__web_session (
  web_session_id integer primary key autoincrement,
  session_code text,
  user_id integer,
  expiry integer,
  timestamp integer
);

create table if not exists base__activity (
  activity_id integer primary key autoincrement,
  user_id integer,
  customer_id integer,
  ref_object text,
  ref_id integer,
  code text,
  short_description text,
  long_description text,
  edited text,
  created text
);

create table if not exists base__activity_value (
  activity_value_id integer primary key autoincrement,
  activity_id integer,
  ref_field text,
  old_value text,
  new_value text
);

create table if not exists base__db_file (
  db_file_id integer primary key autoincrement,
  path text,
  original_filename text,
  ref_description text,
  note text,
  rev integer,
  size integer,
  edited text,
  created text
);

create table if not exists base__note (
  note_id integer primary key autoincrement,
  ref_object text,
  ref_id integer,
  short_note text,
  long_note text,
  important integer,
  sort integer,
  edited text,
  created text
);

create table if not exists base__object_meta (
  object_meta_id integer primary key autoincrement,
  object_name text,
  object_key text,
  object_value text,
  edited text,
  created text
);
