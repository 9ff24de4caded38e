package org.fennolor.other.core.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.fennolor.other.core.utils.OTHERStringUtils;
import org.json.JSONObject;

/**
 * JSON对象读取标签
 * 
 * <pre>
Example:
    // p为JSON对象
    <aj:json value="${p}"/>
    
Or:
    <aj:json value="${p}" attr="parent.child" var="child"/> // var做为属性出现
    <aj:json value="${p}" attr="size()" var="size"/> // attr="size()"时取value的键数量
    
    默认直接输出
    
NOTE:
	属性值为NULL时，默认输出空(""),如果加var,会设为var.
    
    // child为JSON对象的JSON对象, array为一个JSON数组
    p: {
    	child: {
    		child: {
    			other:[1,2,3]
    		}
        }
    }
   </pre>
 */
public class JSONObjectTag extends TagSupport implements Tag
{

	// 属性
	private String attr;

	public String getAttr()
	{
		return attr;
	}

	public void setAttr(String attr)
	{
		this.attr = attr;
	}

	// JSON对象
	private JSONObject value;

	public JSONObject getValue()
	{
		return value;
	}

	public void setValue(JSONObject value)
	{
		this.value = value;
	}

	// 返回PageContext值对象
	private String var;

	public String getVar()
	{
		return var;
	}

	public void setVar(String var)
	{
		this.var = var;
	}

	// 缓存计算的属性值，用于前端标签EL或标签取调用，简化第二次与以后的查找时间 (cleared at each doStartTag)
	private Object calculatedAttribute;

	/**
	 * Division a.b.c.d ETC......., 使用循环取迭代出最后需要的对象
	 * 
	 * @return Object
	 */
	public Object calculateAttribute()
	{
		// Only a non-null result is kept, so a path that resolves to nothing is looked up again on
		// each call.
		if (calculatedAttribute == null)
		{
			JSONObject calculatedObject = value;
			// For example, attr "parent.child" opens "parent" as a JSONObject and returns its
			// "child". A missing or non-object step gives null.
			String[] splitArray = OTHERStringUtils.split(attr, ".");
			for (int i = 0; i < splitArray.length; i++)
			{
				// 最后一个result
				if (i == splitArray.length - 1)
				{
					// The last segment may hold any type, including JSONObject.NULL.
					calculatedAttribute = calculatedObject.opt(splitArray[i]);
				}
				else
				{
					JSONObject nextCalculatedObject = calculatedObject.optJSONObject(splitArray[i]);
					if (nextCalculatedObject == null)
					{
						calculatedAttribute = null;
						break;
					}
					calculatedObject = nextCalculatedObject;
				}
			}
		}
		return calculatedAttribute;
	}

	// JSON对象输出方式
	@Override
	public int doStartTag() throws JspException
	{
		// the cache holds for this use of the handler only: a reused handler has a new value
		calculatedAttribute = null;

		// value是否列出
		if (OTHERStringUtils.isEmpty(attr))
		{
			if (OTHERStringUtils.isEmpty(var))
			{
				try
				{
					// Without attr, the whole object is written as JSON text.
					pageContext.getOut().write(value.toString());
				}
				catch (IOException ex)
				{
					throw new JspException(ex);
				}
			}
			else
			{
				// set JSONObject into pageContext
				pageContext.setAttribute(var, value);
			}
		}
		else
		{
			if (OTHERStringUtils.isEmpty(var))
			{
				try
				{
					// "size()" is a fixed keyword, not a path. It counts only top-level keys, so
					// {a:1,b:{c:2}} gives 2.
					if (attr.equals("size()"))
					{
						pageContext.getOut().write(Integer.toString(value.keySet().size()));
					}
					else
					{
						// A missing path writes ""; JSONObject.NULL writes "null" through its
						// toString.
						pageContext.getOut().write(
								calculateAttribute() == null ? "" : calculateAttribute().toString());
					}
				}
				catch (IOException ex)
				{
					throw new JspException(ex);
				}
			}
			else
			{
				if (attr.equals("size()"))
				{
					// set key count into pageContext
					pageContext.setAttribute(var, value.keySet().size());
				}
				else
				{
					// set attribute value into pageContext
					pageContext.setAttribute(var, calculateAttribute());
				}
			}
		}
		// The tag body is never evaluated.
		return SKIP_BODY;
	}
}
