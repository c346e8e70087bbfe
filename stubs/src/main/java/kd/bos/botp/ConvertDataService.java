package kd.bos.botp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Stand-in for the platform: conversion tables, one id per entity name.
 */
public class ConvertDataService {

    private static final List<String> TABLES = new CopyOnWriteArrayList<>();

    public static synchronized Long getTableId(String entityNumber) {
        if (!TABLES.contains(entityNumber)) {
            TABLES.add(entityNumber);
        }
        return (long) TABLES.indexOf(entityNumber) + 1;
    }

    public TableDefine loadTableDefine(Long tableId) {
        return new TableDefine(TABLES.get(tableId.intValue() - 1));
    }
}
