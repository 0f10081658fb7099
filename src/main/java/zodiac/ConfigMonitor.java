/*
 * Exposes the primary and secondary endpoints from a Configure as host:port management attributes
 * through one shared instance. getInstance(Configure) has to run first: until then getInstance()
 * returns null, and later calls return the first instance and ignore their argument.
 */
package zodiac;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import zodiac.mbean.ZodiacMBean;
import zodiac.util.Configure;

public class ConfigMonitor extends ZodiacMBean {
  public static ConfigMonitor instance = null;
  private Configure conf;
  public static final synchronized ConfigMonitor getInstance(Configure conf) {
    if(instance == null) instance = new ConfigMonitor(conf);
    return instance;
  }
  public static final synchronized ConfigMonitor getInstance() {
    return instance;
  }
  public ConfigMonitor(Configure conf) {
    this.conf = conf; 
    // Any exception from setting the attributes is only printed, so construction still completes.
    try {
      Attribute attr1 = new Attribute("primary.info", conf.primary_host + ":" + conf.primary_port);
      Attribute attr2 = new Attribute("secondary.info", conf.secondary_host + ":" + conf.secondary_port);
      setAttribute(attr1);
      setAttribute(attr2);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Both endpoint values are rebuilt from conf on every call, so they reflect the current fields;
   * other names go to the superclass.
   */
  public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
    switch(name) {
    case "primary.info":
      return conf.primary_host + ":" + conf.primary_port;
    case "secondary.info":
      return conf.secondary_host + ":" + conf.secondary_port;
    default:
      return super.getAttribute(name);
    }
  }
}
