/*
 * Keeps a table of numbered migration steps and a list of numbers passed to add. populate fills
 * the table only once, get looks a step up by its number, and add, clear and getReady manage the
 * list.
 */
package com.dalmeria.inevent.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MigrationHelper {
    /**
     * A single step. Each factory sets either statement, or table together with exactly one of the
     * create, drop or recreate flags, and leaves the other fields at their defaults.
     */
    public static class Migration {
        public String statement = null;
        public boolean create = false;
        public boolean drop = false;
        public boolean recreate = false;
        public Class table = null;

        public static Migration statement(String statement) {
            Migration migration = new Migration();
            migration.statement = statement;
            return migration;
        }

        public static Migration recreate(Class table) {
            Migration migration = new Migration();
            migration.recreate = true;
            migration.table = table;
            return migration;
        }

        public static Migration create(Class table) {
            Migration migration = new Migration();
            migration.create = true;
            migration.table = table;
            return migration;
        }

        public static Migration drop(Class table) {
            Migration migration = new Migration();
            migration.drop = true;
            migration.table = table;
            return migration;
        }
    }

    /**
     * Stays null until populate runs, so calling get before populate throws NullPointerException.
     */
    public static HashMap<Integer, Migration> migrations = null;

    public static void clear() {
        ready = new ArrayList<>();
    }

    /**
     * Returns early once the table exists, so a second call neither rebuilds it nor adds entries.
     */
    public static void populate() {
        if(migrations != null) {
            return;
        }

        migrations = new HashMap<>();
        migrations.put(176, Migration.recreate(EventPrinter.class));
        migrations.put(177, Migration.statement("ALTER TABLE `lecture` ADD COLUMN translationsJson TEXT;"));
        migrations.put(178, Migration.statement("ALTER TABLE `event` ADD COLUMN translationsJson TEXT;"));
        migrations.put(179, Migration.statement("ALTER TABLE `speaker` ADD COLUMN translationsJson TEXT;"));
        migrations.put(180, Migration.statement("ALTER TABLE `sponsor` ADD COLUMN translationsJson TEXT;"));
        migrations.put(181, Migration.statement("ALTER TABLE `event` ADD COLUMN cname TEXT;"));
    }

    /**
     * Stays null until add or clear runs, so getReady can return null.
     */
    public static List<Integer> ready;

    public static List<Integer> getReady() {
        return ready;
    }

    /**
     * Returns null for a number that has no entry.
     */
    public static Migration get(int migration) {
        return migrations.get(migration);
    }

    /**
     * Nothing checks for duplicates, so adding the same number twice stores it twice.
     */
    public static void add(int migration) {
        if(ready == null) {
            ready = new ArrayList<>();
        }

        ready.add(migration);
    }
}
