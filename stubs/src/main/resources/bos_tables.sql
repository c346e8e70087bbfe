-- Stand-in for the platform: the platform's and other apps' tables that the module's SQL reads
-- and writes, with only the columns it uses.
create table t_sbs_scmcapplevelparam (fnumber varchar(50), fenable varchar(10));
create table t_bd_materialinvinfo (fid bigint primary key, fmasterid bigint);
create table t_bd_materialinvinfo_U (fdataid bigint, fuseorgid bigint);
create table t_bas_billtypeparameter (fformid varchar(100), fbilltypeid bigint, fdata varchar);
create table T_BAS_BILLTYPE (fid bigint primary key, fnumber varchar(100));
create table t_warn_schedule (fid bigint primary key, fdata varchar);
create table t_bas_deployinfodetail (ffilename varchar(200), fexectime timestamp);
