/*
 * Holds one device parameter's kind, number, name, description and value in package-visible
 * fields, which the package-private constructor fills in.
 */
package ru.obvonex.drivers10.service.ui.device_parameters;

public class PropertyInfo {
    public enum Type {
        Int,
        List,
        Bool,
        String
    }

    /**
     * The description argument comes before the name, unlike the field order below, so callers
     * must pass the description first.
     */
    PropertyInfo(Type type,String number,String paramDescription,String paramName,Object value){
        this.type=type;
        this.number=number;
        this.paramName=paramName;
        this.paramDescription=paramDescription;
        this.value=value;
    }

    Type type;
    Object value;
    String number;
    String paramName;
    String paramDescription;
}
