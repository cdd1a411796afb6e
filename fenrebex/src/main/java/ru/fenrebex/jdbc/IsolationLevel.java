/*
 * The two transaction isolation levels that connection sources and factories accept.
 */
package ru.fenrebex.jdbc;

public enum IsolationLevel {

	READ_COMMITTED, SNAPSHOT
	
};
