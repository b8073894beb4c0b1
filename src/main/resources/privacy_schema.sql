-- The privacy module's schema: the t_privacy_* tables its SQL reads and writes, with the columns it names.
-- The per-table <table>_py privacy tables are not here; the module creates them itself.

create table t_privacy_scheme_encrypt (
	fencrypt_entity_number varchar(255),
	fencrypt_table_name varchar(255),
	fencrypt_field_name varchar(255),
	fencrypt_field_ident varchar(255),
	fencrypt_field_type varchar(50),
	fencrypt_algorithm varchar(255),
	fversion int,
	fencrypt_status char(1)
);

create table t_privacy_scheme_config (
	fid bigint not null,
	fgroupid bigint,
	primary key (fid)
);

create table t_privacy_scheme_desen (
	fid bigint,
	fdense_entity_number varchar(255),
	fdense_field_ident varchar(255),
	fdense_field_type varchar(50),
	fdensefieldlocale varchar(50),
	fdesensitize_rule varchar(255),
	fdesensitize_type varchar(50),
	fdesenstrategy varchar(50),
	fplugin varchar(255),
	fdesensitiz_status char(1)
);

create table t_privacy_desen_authority (
	fentryid bigint not null,
	fid bigint,
	fentitynumber varchar(255),
	ffieldident varchar(255),
	fformpolicy varchar(50),
	fexportpolicy varchar(50),
	fprintpolicy varchar(50),
	fusertype varchar(50),
	primary key (fentryid)
);

create table t_privacy_scheme_permuser (
	fentryid bigint,
	fbasedataid bigint,
	fpermrolesid varchar(255),
	ftype varchar(50)
);

create table t_privacy_task (
	fid bigint not null,
	ftask_type int,
	ftask_status int,
	ftable_name varchar(255),
	fpytable_name varchar(255),
	ffield_name varchar(255),
	ffield_type int,
	fstart_date datetime,
	fend_date datetime,
	fcreate_date datetime,
	ferrorlogs nvarchar(2000),
	fversion int,
	fupgrade varchar(50),
	forderby varchar(255),
	forderby_value varchar(255),
	fpkname varchar(255),
	fpkvalue varchar(255),
	fpktype int,
	fdbrouter varchar(255),
	fentity_number varchar(255),
	fislocale varchar(50),
	fiscommonlang varchar(50),
	foldencrypt_type varchar(255),
	fschemeid bigint,
	ftasknumber varchar(255),
	fentityname nvarchar(255),
	ffieldident varchar(255),
	ffielddesc nvarchar(255),
	fcreater varchar(50),
	finstanceid varchar(255),
	primary key (fid)
);

create table t_privacy_task_l (
	fpkid varchar(50) not null,
	fid bigint,
	flocaleid varchar(50),
	fentityname nvarchar(255),
	ffielddesc nvarchar(255),
	primary key (fpkid)
);
