/*
 * Base for dynamic MBeans whose attributes live in an in-memory AttributeList and whose operations
 * are the subclass's public methods, called by reflection. Attributes are stored by name, replaced
 * in place if present and appended otherwise, and read back by linear search. The metadata is
 * built from the list on the first getMBeanInfo call and cached, so attributes set afterwards are
 * not described in it. Subclasses may override the create methods, which return null by default.
 */
package zodiac.mbean;

import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import zodiac.Logger;

public abstract class ZodiacMBean  implements DynamicMBean {
	/**
	 * Stays null until getMBeanInfo first builds it.
	 */
	private MBeanInfo MBeanInfo;
	private String MBeanName =  "Zodiac Manager MBean";
	private AttributeList attributeList = new AttributeList();

	public ZodiacMBean() {
	}

	public ZodiacMBean(String mbeanName) {
		this.MBeanName = mbeanName;
	}

	@Override
	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException, ReflectionException {
		for (Object obj : attributeList) {
			Attribute attr = (Attribute) obj;
			if (attr.getName().equals(attribute)) {
				return attr.getValue();
			}
		}
		throw new AttributeNotFoundException(attribute);
	}

	@Override
	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Keeps names unique: setting "count" twice leaves one entry holding the second value.
		for (int i = 0; i < attributeList.size(); i++) {
			if (((Attribute) attributeList.get(i)).getName().equals(attribute.getName())) {
				attributeList.set(i, attribute);
				return;
			}
		}
		attributeList.add(attribute);
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList result = new AttributeList();
		// A name that is missing or fails is logged and skipped, so the result can be shorter than
		// the request.
		for (String attribute : attributes) {
			try {
				result.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (Exception e) {
				Logger.println("MBean getAttribute Err", e);
			}
		}
		return result;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		for (Object obj : attributes) {
			try {
				setAttribute((Attribute) obj);
			} catch (Exception e) {
				Logger.println("MBean setAttribute Err", e);
			}
		}
		// Returns the input as given, including entries that failed to set.
		return attributes;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException , ReflectionException {
		Class<?>[] paramTypes = null;

		// The method is chosen by the arguments' runtime classes and signature is ignored, so a
		// String argument matches only a public (String) parameter; null params selects a
		// no-argument method.
		if (params != null) {
			paramTypes = new Class<?>[params.length];
			for (int i = 0; i < params.length; i++) {
				paramTypes[i] = params[i].getClass();
			}
		}
		try {
			Method method = getClass().getMethod(actionName,paramTypes);
			return method.invoke(this,params);
		} catch (Exception e) {
			Logger.getInstance().println("MBean "+actionName+ " method invoke Error : " + e.getMessage());
			throw new ReflectionException(e, "MBean "+actionName+ " method invoke Error");
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		if (MBeanInfo != null)
			return MBeanInfo;

		MBeanInfo = new MBeanInfo(this.getClass().getName(),this.MBeanName, createMBeanAttributeInfo(), createMBeanConstructorInfo(),createMBeanOperationInfo(), createMBeanNotificationInfo());
		return MBeanInfo;
	}

	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		MBeanAttributeInfo[] mbAttrInfo = new MBeanAttributeInfo[attributeList.size()];
		for (int i = 0; i < attributeList.size(); i++) {
			Attribute a = (Attribute) attributeList.get(i);
			// The type is the value's runtime class name, so each stored value must be non-null
			// here.
			mbAttrInfo[i] = new MBeanAttributeInfo(a.getName(),												//name
					a.getValue().getClass().getName(), //type
					a.getName(), //description
					true, true, false);
		}
		return mbAttrInfo;
	}

	protected MBeanOperationInfo[] createMBeanOperationInfo() {
		return null;
	}

	protected MBeanNotificationInfo[] createMBeanNotificationInfo() {
		return null;
	}

	protected MBeanConstructorInfo[] createMBeanConstructorInfo() {
		return null;
	}

}
