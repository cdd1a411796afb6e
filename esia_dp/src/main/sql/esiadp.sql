/* Schema of the internal app's database (ESDB, bd_type DB_IS); applied by scripts/firebird-setup.sh */
set sql dialect 3;

create sequence SEQ_ID;

create table AUTH_SESSION_STATUS (
    STATUS_CODE integer not null primary key,
    STATUS_NAME varchar(200) not null
);

create table IS_AUTH_SESSION (
    SESSION_ID varchar(100) not null primary key,
    REQUEST_ID varchar(100),
    STATUS_CODE integer references AUTH_SESSION_STATUS (STATUS_CODE),
    ATTEMPTS_NUMBER integer,
    ESIA_SESSION_ID varchar(100),
    SCENARIO varchar(100),
    AUTH_CODE blob sub_type text,
    ESIA_USER_ID varchar(100),
    IDENTIFICATION_TOKEN blob sub_type text,
    TOKEN_EXPIRATION_TIME bigint,
    TOKEN_TIME timestamp,
    ACCESS_TOKEN blob sub_type text,
    CREATE_DATE timestamp default current_timestamp not null
);

/* one row per StatusCode */
insert into AUTH_SESSION_STATUS values (1, 'Новый');
insert into AUTH_SESSION_STATUS values (2, 'Ожидает получения авторизационного кода');
insert into AUTH_SESSION_STATUS values (3, 'Получен авторизационный код');
insert into AUTH_SESSION_STATUS values (4, 'Закончилось время ожидания авторизационного кода');
insert into AUTH_SESSION_STATUS values (5, 'Ошибка аутентификации');
insert into AUTH_SESSION_STATUS values (6, 'Аутентификация выполнена');
commit;

grant all on AUTH_SESSION_STATUS to ESIADP;
grant all on IS_AUTH_SESSION to ESIADP;
grant usage on sequence SEQ_ID to ESIADP;
commit;
