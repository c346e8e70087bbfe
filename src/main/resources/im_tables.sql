-- The inventory app's own tables that the module's SQL reads and writes.
create table t_im_saloutbillentry (fentryid bigint primary key, fpid bigint default 0, fkitpid bigint default 0);
create table t_im_lotintrack (fid bigint primary key, fmaterialid bigint default 0, fmaterialmasterid bigint default 0);
create table t_im_invdbparam (fid bigint primary key, forgid bigint default 0, fkey varchar(100), fvalue varchar(255));
create table t_im_materdefaultwh (fid bigint primary key, fmaterialid bigint default 0, fmaterialmasterid bigint default 0);
create table t_im_warehousesetup_mater (fentryid bigint primary key, fmaterialid bigint default 0, fmaterialmasterid bigint default 0);
