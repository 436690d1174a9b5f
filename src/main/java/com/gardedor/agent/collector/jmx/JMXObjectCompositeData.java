/*
 * Reports one item of a CompositeData attribute, unboxing it according to the configured
 * SupportedType. The item is part of the symbol, equals and toString, so different items of one
 * attribute stay separate series.
 */
package com.gardedor.agent.collector.jmx;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public class JMXObjectCompositeData extends JMXObject {
    private final SupportedType supportedType;

    public JMXObjectCompositeData(ObjectName on, String attributeName, String itemName, MBeanServer ms, SupportedType type)
	{
		super(on, attributeName, itemName, ms);
        this.supportedType = type;
    }

	@Override
	public long valueOf(Object value)
	{
		CompositeData cd = (CompositeData) value;

        // The item must be a key of the composite; CompositeData.get throws otherwise, and
        // queryAndReport logs and returns false.
        Object v = cd.get(item);

        // The cast must match the item's runtime type, for example INT needs an Integer; a Long
        // under INT fails.
        switch(supportedType){
            case SHORT: return (Short)v;
            case INT: return (Integer)v;
            case LONG: return (Long)v;
        }

        return (Long)v;
	}

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof JMXObjectCompositeData))
            return false;
        JMXObjectCompositeData jmx = (JMXObjectCompositeData) obj;
        return jmx.getOn().getCanonicalName().equals(getOn().getCanonicalName())
            && jmx.getAttrName().equals(getAttrName())
            && jmx.item.equals(item);
    }

    public String toString()
    {
        return getOn().getCanonicalName() + "/" + getAttrName() + "/" + item;
    }
}
