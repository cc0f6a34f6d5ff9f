drop schema if exists basic cascade;
create schema basic;
create table basic.task (id serial primary key, classname text, cron text, status integer, servername text,
    percent integer, addressee text);
create table basic.tasklog (id serial primary key, taskid integer, status integer, result text,
    time timestamp default now());
create table basic.erplog (id serial primary key, usertime timestamp, moduleid text, servername text, usemethod text,
    message text, usetype integer, usepackage text, useclass text, username text, userid text, usetime bigint);
