create table if not exists contract__contract_type (
	contract_type_id integer primary key autoincrement,
	name text,
	sort integer,
	active integer
);

create table if not exists contract__contract (
	contract_id integer primary key autoincrement,
	contract_type_id integer,
	customer_id integer,
	name text,
	amount_description text,
	start_date text,
	end_date text,
	auto_renew integer,
	time_notice integer,
	time_notice_unit text,
	renew_period integer,
	renew_unit text,
	status text,
	note text,
	edited text,
	created text
);

create table if not exists contract__contract_related (
	contract_related_id integer primary key autoincrement,
	contract_id integer,
	ref_contract_id integer,
	sort integer
);

create table if not exists contract__contract_file (
	contract_file_id integer primary key autoincrement,
	contract_id integer,
	db_file_id integer,
	sort integer
);

create table if not exists contract__contract_task (
	contract_task_id integer primary key autoincrement,
	contract_id integer,
	description text,
	active integer,
	notice_moment text,
	task_date text,
	time_notice integer,
	time_notice_unit text,
	note text,
	status text,
	ref_contract_task_id integer,
	edited text,
	created text
);

create table if not exists contract__contract_task_event (
	contract_task_event_id integer primary key autoincrement,
	contract_task_id integer,
	contract_id integer,
	task_date text,
	status text,
	note text,
	edited text,
	created text
);
