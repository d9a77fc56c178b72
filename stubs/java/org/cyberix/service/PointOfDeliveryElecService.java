// Stand-in of the billing platform: the points of delivery, kept in memory.
package org.cyberix.service;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.model.PointOfDeliveryElec;

public class PointOfDeliveryElecService {

    private final List<PointOfDeliveryElec> pointsOfDelivery = new ArrayList<>();

    public PointOfDeliveryElec findByCode(String code) {
        return pointsOfDelivery.stream().filter(pod -> pod.getCode().equals(code)).findFirst().orElse(null);
    }

    public PointOfDeliveryElec update(PointOfDeliveryElec pointOfDelivery) {
        pointsOfDelivery.replaceAll(stored -> stored.getCode().equals(pointOfDelivery.getCode()) ? pointOfDelivery : stored);
        return pointOfDelivery;
    }

    public void create(PointOfDeliveryElec pointOfDelivery) {
        pointsOfDelivery.add(pointOfDelivery);
    }

    public List<PointOfDeliveryElec> list() {
        return pointsOfDelivery;
    }
}
