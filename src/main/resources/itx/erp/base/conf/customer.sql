create table if not exists customer__customer (
	customer_id integer primary key autoincrement,
	customer_type text,
	customer_name text,
	contact_person text,
	coc_number text,
	vat_number text,
	iban text,
	bic text,
	note text,
	edited text,
	created text
);

create table if not exists customer__phone (
	phone_id integer primary key autoincrement,
	customer_id integer,
	phonenr text,
	description text,
	sort integer
);

create table if not exists customer__address (
	address_id integer primary key autoincrement,
	customer_id integer,
	street text,
	street_no text,
	zipcode text,
	city text,
	country text,
	note text,
	sort integer
);

create table if not exists customer__email (
	email_id integer primary key autoincrement,
	customer_id integer,
	email_address text,
	description text,
	sort integer
);
