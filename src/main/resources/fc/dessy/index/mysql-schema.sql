-- Tables of fc.dessy.index.MysqlIndex (database dessy, user dessyuser; see README "MysqlIndex").
-- Column order matters: the index inserts with "insert into T values(...)" in this order, and an id
-- of 0 lets AUTO_INCREMENT assign it. Words compare byte for byte (utf8mb4_bin), as in the
-- default index. Deleting a file row takes its results and document lengths with it.

create table if not exists property (
	id int not null auto_increment primary key,
	property varchar(255) not null,
	avg_occurrences double not null default 0,
	key (property)
) engine=InnoDB default charset=utf8mb4 collate=utf8mb4_bin;

create table if not exists `value` (
	id int not null auto_increment primary key,
	value text not null,
	key (value(255))
) engine=InnoDB default charset=utf8mb4 collate=utf8mb4_bin;

create table if not exists query (
	id int not null auto_increment primary key,
	property_id int not null,
	value_id int not null,
	key (property_id, value_id)
) engine=InnoDB;

create table if not exists file (
	uid bigint not null primary key
) engine=InnoDB;

create table if not exists result (
	id int not null auto_increment primary key,
	query_id int not null,
	file_id bigint not null,
	occurrences int not null default 0,
	key (query_id, file_id),
	foreign key (file_id) references file (uid) on delete cascade
) engine=InnoDB;

create table if not exists document (
	uid bigint not null,
	property_id int not null,
	length int not null,
	primary key (uid, property_id),
	foreign key (uid) references file (uid) on delete cascade
) engine=InnoDB;

create table if not exists statistics (
	id int not null auto_increment primary key,
	documentcount int not null
) engine=InnoDB;
