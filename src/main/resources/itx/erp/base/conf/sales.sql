create table if not exists sales__vat (
  vat_id integer primary key autoincrement,
  description text,
  percentage real,
  visible integer,
  default_selected integer,
  edited text,
  created text
);

create table if not exists sales__article_group (
  article_group_id integer primary key autoincrement,
  group_name text,
  active integer,
  edited text,
  created text
);

create table if not exists sales__article (
  article_id integer primary key autoincrement,
  article_code text,
  short_description text,
  long_description text,
  note text,
  rentable integer,
  overbookable integer,
  max_bookable integer,
  price_excl_vat real,
  price_incl_vat real,
  vat_id integer,
  pricing_method text,
  slotplan_id integer,
  main_article_group_id integer,
  active integer,
  edited text,
  created text
);

create table if not exists sales__article_article_group (
  article_article_group_id integer primary key autoincrement,
  article_id integer,
  article_group_id integer
);

create table if not exists sales__article_slotplan_price (
  article_slotplan_price_id integer primary key autoincrement,
  article_id integer,
  slotplan_pricetype_id integer,
  price_excl_vat real,
  price_incl_vat real,
  sort integer
);

create table if not exists sales__slotplan_pricetype (
  slotplan_pricetype_id integer primary key autoincrement,
  name text,
  sort integer,
  active integer,
  edited text,
  created text
);

create table if not exists sales__slotplan (
  slotplan_id integer primary key autoincrement,
  name text,
  default_slot_type text,
  pricetype_id_week integer,
  pricetype_id_month integer,
  start_hour integer,
  end_hour integer,
  edited text,
  created text
);

create table if not exists sales__slotitem_hour (
  slotitem_hour_id integer primary key autoincrement,
  slotplan_id integer,
  start_time text,
  duration integer,
  days text,
  slotplan_pricetype_id integer,
  sort integer
);

create table if not exists sales__slotitem_day (
  slotitem_day_id integer primary key autoincrement,
  slotplan_id integer,
  dayno integer,
  active integer,
  slotplan_pricetype_id integer,
  sort integer
);

create table if not exists sales__rental_contract (
  rental_contract_id integer primary key autoincrement,
  article_id integer,
  customer_id integer,
  slotplan_pricetype_id integer,
  start_date text,
  end_date text,
  note text,
  edited text,
  created text
);

create table if not exists sales__offer (
  offer_id integer primary key autoincrement,
  customer_id integer,
  offer_date text,
  offer_status text,
  offer_number integer,
  subject text,
  comment text,
  internal_note text,
  total_calculated_price real,
  total_calculated_price_incl_vat real,
  deposit real,
  payment_upfront real,
  edited text,
  created text
);

create table if not exists sales__offer_line (
  offer_line_id integer primary key autoincrement,
  offer_id integer,
  article_id integer,
  slotplan_pricetype_id integer,
  line_type text,
  short_description text,
  short_description2 text,
  long_description text,
  amount real default 0,
  price_excl_vat real default 0,
  price_incl_vat real default 0,
  vat_percentage real default 0,
  sort integer,
  edited text,
  created text
);
