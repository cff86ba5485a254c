/*
 * Declares an empty class with no members or behavior.
 */
package com.garmevel.elog.esearch.search;

public class AbstractSearchServiceImpl{
	
}
