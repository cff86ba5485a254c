/*
 * Single-method contract for a unit of work; AbstractWork implements it.
 */
package com.garmevel.elog.esearch.task.work;

public interface Work {
    void execute();

}
