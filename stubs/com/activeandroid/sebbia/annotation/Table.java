/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): names the table of a model class
 * and its row-id column.
 */
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    /** The row-id column; the app's own SQL names it "_id". */
    String id() default "_id";
}
