-- KS tables in the local PostgreSQL database.
create table if not exists dr_in (
    cisprik bigint primary key,
    kodslu  bigint not null,
    data    varchar(4000)
);

create table if not exists dr_out (
    cisprik bigint not null,
    kodslu  bigint not null,
    nako    varchar(4) not null,
    text    varchar(500),
    pocet   integer
);

create table if not exists dr_it (
    cisprik bigint not null,
    porcis  bigint not null,
    kodslu  bigint not null,
    data    varchar(4000)
);

create table if not exists stav_ks (
    sluzba varchar(10) not null,
    rozhr  varchar(10) not null,
    stav   char(1),
    cazpra timestamp
);

-- Download tables of the services' field lists (conf/tablemap.ini).
create table if not exists dl_pse_fields (
    kodslu bigint,
    jmeno  varchar(30),
    poradi integer,
    typ    char(1),
    delka  integer,
    desmis integer,
    oblig  char(1)
);

create table if not exists dl_cdcp_fields (like dl_pse_fields);
