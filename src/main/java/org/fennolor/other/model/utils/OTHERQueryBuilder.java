/*
 * Compiles condition strings in three groups into one where-clause and a parameter array ordered
 * and, then and-or, then or. Assuming and binds tighter than or, all and-conditions must hold, one
 * and-or condition must hold when any exist, and any or-condition alone satisfies the clause.
 */
package org.fennolor.other.model.utils;

import java.util.ArrayList;
import java.util.List;

import org.fennolor.other.core.memory.OTHERStringBuilder;

public class OTHERQueryBuilder
{

	/**
	 * Not index-aligned with andQueryBuilder, because the varargs overload adds one entry per
	 * argument, so compile walks this list on its own.
	 */
	private List<Object>	andParamArray	= new ArrayList<Object>();

	private List<Object>	orParamArray	= new ArrayList<Object>();

	private List<String>	orQueryBuilder	= new ArrayList<String>();
	private List<String>	andQueryBuilder	= new ArrayList<String>();

	/**
	 * Same length as andOrQueryBuilder, null where a condition has no parameter, because compile
	 * reads both at the same index; orParamArray follows the same rule.
	 */
	private List<Object>	andOrParamArray	= new ArrayList<Object>();

	private List<String>	andOrQueryBuilder	= new ArrayList<String>();

	/**
	 * Filled by compile; the getters compile only while these are null, so conditions added later
	 * show up only after compile is called again.
	 */
	private Object[]		paramArray		= null;
	private String			queryString		= null;

	public String getQueryString()
	{
		if (queryString == null)
			compile();
		return queryString;
	}

	public Object[] getQueryParamArray()
	{
		if (paramArray == null)
			compile();
		return paramArray;
	}

	/**
	 * Example, spacing aside: addAndQuery("a = ?", 5) then addOrQuery("b = ?", 7) gives ( 1 = 1
	 * and ( a = ? ) ) and ( 1 = 1 ) or ( 1 = 0 or ( b = ? ) ) with params [5, 7]; null params are
	 * dropped.
	 */
	public void compile()
	{
		OTHERStringBuilder queryBuilder = new OTHERStringBuilder();
		List<Object> paramArrayList = new ArrayList<Object>();

		queryBuilder.append("( 1 = 1 ");
		for (int i = 0; i < andQueryBuilder.size(); i++)
		{
			queryBuilder.append(" and ( ").append(andQueryBuilder.get(i)).append(" ) ");
		}
		for (int i = 0; i < andParamArray.size(); i++)
		{
			if (andParamArray.get(i) != null)
				paramArrayList.add(andParamArray.get(i));
		}
		// The and-or group starts at 1 = 1 when empty so it filters nothing, otherwise at 1 = 0 so
		// only a listed alternative makes it true.
		queryBuilder.append(" ) and ( 1 = " + (andOrQueryBuilder.size() > 0 ? 0 : 1));
		for (int i = 0; i < andOrQueryBuilder.size(); i++)
		{
			queryBuilder.append(" or ( ").append(andOrQueryBuilder.get(i)).append(" ) ");
			if (andOrParamArray.get(i) != null)
				paramArrayList.add(andOrParamArray.get(i));
		}
		queryBuilder.append(" ) or ( 1 = 0 ");
		for (int i = 0; i < orQueryBuilder.size(); i++)
		{
			queryBuilder.append(" or ( ").append(orQueryBuilder.get(i)).append(" ) ");
			if (orParamArray.get(i) != null)
				paramArrayList.add(orParamArray.get(i));
		}
		queryBuilder.append(" ) ");

		paramArray = new Object[paramArrayList.size()];
		paramArrayList.toArray(paramArray);
		queryString = queryBuilder.toString();
	}

	public OTHERQueryBuilder addAndOrQuery(String condition)
	{
		andOrParamArray.add(null); // no param required.
		andOrQueryBuilder.add(condition);
		return this;
	}

	public OTHERQueryBuilder addAndOrQuery(String condition, Object param)
	{
		andOrParamArray.add(param);
		andOrQueryBuilder.add(condition);
		return this;
	}

	public OTHERQueryBuilder addAndQuery(String condition)
	{
		andParamArray.add(null); // no param required.
		andQueryBuilder.add(condition);
		return this;
	}

	public OTHERQueryBuilder addAndQuery(String condition, Object param)
	{
		andParamArray.add(param);
		andQueryBuilder.add(condition);
		return this;
	}

	public OTHERQueryBuilder addAndQuery(String condition, Object... param)
	{
		for (int i = 0; i < param.length; i++)
			andParamArray.add(param[i]);
		andQueryBuilder.add(condition);
		return this;
	}

	@Override
	public String toString()
	{
		return getQueryString();
	}

	public OTHERQueryBuilder addOrQuery(String condition)
	{
		orParamArray.add(null); // no param required.
		orQueryBuilder.add(condition);
		return this;
	}

	public OTHERQueryBuilder addOrQuery(String condition, Object param)
	{
		orParamArray.add(param);
		orQueryBuilder.add(condition);
		return this;
	}

}
