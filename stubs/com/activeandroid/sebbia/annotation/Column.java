/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): marks a model field as a column.
 * The generated fillers move the values; TableInfo reads these attributes to build the table.
 */
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** What SQLite does when a row breaks a UNIQUE constraint. */
    enum ConflictAction {
        FAIL, REPLACE
    }

    /** What happens to a row when the row its foreign key points at is deleted. */
    enum ForeignKeyAction {
        NO_ACTION, CASCADE
    }

    /** Column name; the field name when empty. */
    String name() default "";

    /** Gives the column an index of its own. */
    boolean index() default false;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    /** Named groups of columns that are unique together; onUniqueConflicts[i] goes with uniqueGroups[i]. */
    String[] uniqueGroups() default {};

    ConflictAction[] onUniqueConflicts() default {};

    /** Used on columns that hold another model (stored as its row id). */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
