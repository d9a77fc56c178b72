package com.obroto.contrat;

import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.customEntities.CustomEntityInstance;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.order.OrderItemActionEnum;
import org.cyberix.model.order.OrderStatusEnum;
import org.cyberix.service.order.OrderItemService;
import org.cyberix.service.script.Script;

/**
 * Run by TerminationPodEventProcessingJob when a termination event of a POD has no pending order
 * item: it creates the termination order item of that POD, already linked to the event and
 * planned on the event date. The context holds the POD ("pod") and the event row ("podevent").
 */
public class TerminationOrderCreationScript extends Script {

    private final OrderItemService orderItemService = (OrderItemService) EjbUtils.getServiceInterface(OrderItemService.class.getSimpleName());

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        PointOfDeliveryElec pointOfDeliveryElec = (PointOfDeliveryElec) context.get("pod");
        @SuppressWarnings("unchecked")
        Map<String, Object> podEvent = (Map<String, Object>) context.get("podevent");

        OrderItem orderItem = new OrderItem();
        orderItem.setAction(OrderItemActionEnum.DELETE);
        orderItem.setStatus(OrderStatusEnum.ACKNOWLEDGED);
        orderItem.setCfValue("cf_orderit_pod_id", new EntityReferenceWrapper(PointOfDeliveryElec.class.getName(), null, pointOfDeliveryElec.getCode()));
        orderItem.setCfValue("cf_orderit_podevent", new EntityReferenceWrapper(CustomEntityInstance.class.getName(), null, podEvent.get("id").toString()));
        orderItem.setCfValue("cf_orderit_planned_date", podEvent.get("cf_pevent_event_date"));
        orderItemService.create(orderItem);
    }
}
