create table if not exists webmail__email_message (
	email_message_id integer primary key autoincrement,
	user_id integer,
	customer_id integer,
	attributes integer,
	incoming integer,
	from_name text,
	from_email text,
	subject text,
	text_content text,
	attachment_count integer,
	status text,
	sent text,
	deleted text,
	edited text,
	created text
);

create table if not exists webmail__email_to (
	email_to_id integer primary key autoincrement,
	email_message_id integer,
	to_type text,
	to_name text,
	to_email text
);

create table if not exists webmail__email_file (
	email_file_id integer primary key autoincrement,
	email_message_id integer,
	filename text,
	path text
);
