// Stand-in of the billing platform: names of an order item's product characteristics.
package org.cyberix.api.order;

public enum OrderProductCharacteristicEnum {

    TERMINATION_DATE("terminationDate");

    private final String characteristicName;

    OrderProductCharacteristicEnum(String characteristicName) {
        this.characteristicName = characteristicName;
    }

    public String getCharacteristicName() {
        return characteristicName;
    }
}
