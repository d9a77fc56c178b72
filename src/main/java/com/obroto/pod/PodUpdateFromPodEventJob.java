/*
 * Applies pending ct_pod_event rows, those with status "Crée", to PointOfDeliveryElec entities
 * found by the row's cf_pevent_ext_id code. For each row, known columns are copied through fixed
 * setters. Every custom field template of PointOfDeliveryElec is then matched to an event column
 * by renaming its prefix. Versionable fields get date-period handling. The row ends as "A traiter"
 * when applied, or "En rejet" with an error code and message when its POD is missing or its date
 * comes before the latest version. The template map, jobExecutionResult and the podEventRejected
 * flag are shared state between execute and updateCFValue.
 */
package com.obroto.pod;

import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.ejb.Stateless;

import org.apache.commons.collections4.CollectionUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;
import org.primefaces.model.SortOrder;

@Stateless
public class PodUpdateFromPodEventJob extends Job {

	private static final String CT_POD_EVENT_TABLE = "ct_pod_event";
	private static final String CF_PEVENT_EXT_ID_FIELD = "cf_pevent_ext_id";
	private static final String CF_PEVENT_STATUT_CORE_FIELD = "cf_pevent_statut_core";

	/**
	 * Services are looked up by name through EjbUtils when the instance is built, not injected by
	 * the container.
	 */
	private final PointOfDeliveryElecService pointOfDeliveryElecService = (PointOfDeliveryElecService) EjbUtils.getServiceInterface("PointOfDeliveryElecService");

	private final CustomTableService customTableService = (CustomTableService) EjbUtils.getServiceInterface("CustomTableService");
	private final CustomFieldTemplateService customFieldTemplateService = (CustomFieldTemplateService) EjbUtils.getServiceInterface("CustomFieldTemplateService");
	private final CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService) EjbUtils.getServiceInterface("CustomFieldInstanceService");

	/**
	 * Custom field templates keyed by CF code, reloaded at each run. updateCFValue walks this map
	 * to find event columns.
	 */
	private Map<String, CustomFieldTemplate> pointOfDeliveryElecCustomFieldTemplate;

	private JobExecutionResultImpl jobExecutionResult;

	/**
	 * Reset at the start of each updateCFValue and set when a versionable change is refused.
	 * execute reads it so an event already rejected is not rejected again as a missing POD.
	 */
	private boolean podEventRejected;

	@Override
	public JobExecutionResultStatusEnum execute(JobInstance jobInstance, JobExecutionResultImpl executionResult, JobLauncherEnum jobLauncher) throws BusinessException {
		this.jobExecutionResult = executionResult;
		jobExecutionResult.addReport("****** PodUpdateFromPodEventScript started ******");
		// Events are read oldest first (event date, then cf_pevent_id). A later event for the same
		// field then closes the period set by an earlier one. In the reverse order, the earlier
		// event would be refused as older than the latest version.
		List<Map<String, Object>> podEventWithStatusCreate = getPodEventWithStatusCreate();
		pointOfDeliveryElecCustomFieldTemplate = customFieldTemplateService.findByAppliesTo("PointOfDeliveryElec");

		// Each event is paired with its POD in a singleton map, which accepts a null value.
		// isPodExist then rejects and drops the events whose POD lookup returned null.
		podEventWithStatusCreate.stream()
				.map(podEvent -> Collections.singletonMap(podEvent, getPod(podEvent)))
				.filter(podEventAndPodTuple -> isPodExist(podEventAndPodTuple))
				.forEach(podEventAndPodTuple -> {
					Map<String, Object> podEvent = podEventAndPodTuple.keySet().iterator().next();
					PointOfDeliveryElec pointOfDelivery = podEventAndPodTuple.values().iterator().next();
					// updateCFValue returns false only when it has rejected the event itself, so
					// the reject branch below otherwise means the POD update returned null.
					if (updatePodByPodEvent(pointOfDelivery, podEvent)) {
						// "id" is the table row id used for status updates, not the event's
						// cf_pevent_id.
						Long pevent_id = Long.valueOf(podEvent.get("id").toString());
						customTableService.updateValue(CT_POD_EVENT_TABLE, pevent_id, CF_PEVENT_STATUT_CORE_FIELD, "A traiter");
					} else if (!podEventRejected) {
						rejectPodEvent(podEvent, "ERR_PODEVENT_001", "POD non trouvé ");
					}
				});

		// Reports COMPLETED even when events were rejected. Rejections show only as registered
		// errors and row statuses.
		return JobExecutionResultStatusEnum.COMPLETED;
	}

	@Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.MEDIATION;
    }

	/**
	 * The service update runs only when updateCFValue did not refuse the event. Setter changes are
	 * already on the entity in memory either way.
	 */
	private boolean updatePodByPodEvent(PointOfDeliveryElec pointOfDelivery, Map<String, Object> podEvent) {
		return updateCFValue(pointOfDelivery, podEvent) &&
				pointOfDeliveryElecService.update(pointOfDelivery) != null;
	}

	private boolean updateCFValue(final PointOfDeliveryElec pointOfDelivery, final Map<String, Object> podEvent) {
		// Reset per event so one rejection does not carry over to the next event.
		podEventRejected = false;

		// Each fixed column is applied only when non-null, so an absent value keeps the POD's
		// current one. The cast requires a Boolean here.
		if (Objects.nonNull(podEvent.get("cf_pevent_borne_fix")))
			pointOfDelivery.setBorneFixe((Boolean) podEvent.get("cf_pevent_borne_fix"));

		if (Objects.nonNull(podEvent.get("cf_pevent_calibre_disjoncteur")))
			pointOfDelivery.setCalibreDisjoncteur(podEvent.get("cf_pevent_calibre_disjoncteur").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_etat_contractuel_enedis")))
			pointOfDelivery.setEtatContractuelEnedis((String) podEvent.get("cf_pevent_etat_contractuel_enedis"));

		if (Objects.nonNull(podEvent.get("cf_pevent_intensite_disjoncteur")))
			pointOfDelivery.setIntensiteDisjoncteur(Long.valueOf(podEvent.get("cf_pevent_intensite_disjoncteur").toString()));

		if (Objects.nonNull(podEvent.get("cf_pevent_puiss_raccord")))
			pointOfDelivery.setPuissanceRaccordement(Long.valueOf(podEvent.get("cf_pevent_puiss_raccord").toString()));

		if (Objects.nonNull(podEvent.get("cf_pevent_gps_altitudeunite")))
			pointOfDelivery.setGpsAltitudeUnite(podEvent.get("cf_pevent_gps_altitudeunite").toString());

		if (Objects.nonNull(podEvent.get("cf_pevent_gps_altitudevaleur")))
			pointOfDelivery.setGpsAltitudeValeur(Double.valueOf(podEvent.get("cf_pevent_gps_altitudevaleur").toString()));

		if (Objects.nonNull(podEvent.get("cf_pevent_gps_latitude")))
			pointOfDelivery.setGpsLatitude(Double.valueOf(podEvent.get("cf_pevent_gps_latitude").toString()));


		if (Objects.nonNull(podEvent.get("cf_pevent_gps_longitude")))
			pointOfDelivery.setGpsLongitude(Double.valueOf(podEvent.get("cf_pevent_gps_longitude").toString()));


		if (Objects.nonNull(podEvent.get("cf_pevent_gps_qualite")))
			pointOfDelivery.setGpsQuality(podEvent.get("cf_pevent_gps_qualite").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_gps_qualitye")))
			pointOfDelivery.setGpsQuality(podEvent.get("cf_pevent_gps_qualite").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_residence_client")))
			pointOfDelivery.setResidenceClient(podEvent.get("cf_pevent_residence_client").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_domaine_tension")))
			pointOfDelivery.setDomaineTension(podEvent.get("cf_pevent_domaine_tension").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_type_hebergement")))
			pointOfDelivery.setTypeHebergement(podEvent.get("cf_pevent_type_hebergement").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_segment_prm")))
			pointOfDelivery.setPrmSegment(podEvent.get("cf_pevent_segment_prm").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_num_depannage")))
			pointOfDelivery.setNumDepannage(podEvent.get("cf_pevent_num_depannage").toString());


		if (Objects.nonNull(podEvent.get("cf_pevent_tension_livraison")))
			pointOfDelivery.setTensionLivraison(podEvent.get("cf_pevent_tension_livraison").toString());


		// Matches the loader's renaming of ID_STRUCTURE_HOROSAISONNIERE, and stores the value as a
		// POD custom field.
		if (Objects.nonNull(podEvent.get("cf_pevent_id_struct_horos")))
			pointOfDelivery.setCfValue("cf_pod_id_struct_horos", podEvent.get("cf_pevent_id_struct_horos").toString());

		// A CF code's "cf_pod_elec" or "cf_pod" prefix is swapped for "cf_pevent". For example
		// "cf_pod_elec_x" maps to "cf_pevent_x". Only templates whose mapped event column holds a
		// non-null value go on.
		pointOfDeliveryElecCustomFieldTemplate.keySet().stream()
				.filter(cfCode -> Objects.nonNull(podEvent.get(cfCode.replaceFirst(cfCode.startsWith("cf_pod_elec") ? "cf_pod_elec" : "cf_pod", "cf_pevent"))))
				.forEach(cfCode -> {
			String podEventFieldName = cfCode.replaceFirst(cfCode.startsWith("cf_pod_elec") ? "cf_pod_elec" : "cf_pod", "cf_pevent");
			// BigInteger values are narrowed to Long with longValue, which keeps only the low 64
			// bits of larger numbers. Other types pass through unchanged.
			Object pod_new_value = BigInteger.class.equals(podEvent.get(podEventFieldName).getClass()) ? Long.valueOf(((BigInteger) podEvent.get(podEventFieldName)).longValue()) : podEvent.get(podEventFieldName);
			// Empty strings are skipped, so they never clear a POD value.
			if (Objects.nonNull(pod_new_value) && !"".equals(pod_new_value)) {
				if (pointOfDeliveryElecCustomFieldTemplate.get(cfCode).isVersionable()) {
					CustomFieldValue customFieldValue = getLastCfValue(pointOfDelivery, cfCode);
					if (Objects.nonNull(customFieldValue)) {
						Object podCFValue = customFieldValue.getValue();
						// An unchanged value creates no new version.
						if (!pod_new_value.equals(podCFValue)) {
							int dateComp = DateUtils.compare((Date) podEvent.get("cf_pevent_event_date"), customFieldValue.getPeriod().getFrom());
							// A refused field sets the flag but does not stop the loop, so later
							// fields of the same event are still applied to the entity.
							if (dateComp == -1) {
								log.error("ERR_INTEGRATION");
								jobExecutionResult.registerError("ERR_INTEGRATION" + " : " + "event date is before the last version from date");
								rejectPodEvent(podEvent, "ERR_INTEGRATION", "event date is before the last version from date ");
								podEventRejected = true;
							} else if (dateComp == 0) { //si même date que la valeur en cours => écraser la valeur
								customFieldValue.setValue(pod_new_value);
							} else {
								//réduire la date de fin de la valeur en cours à la veille de la nouvelle valeur
								customFieldValue.setPeriod(new DatePeriod(customFieldValue.getPeriod().getFrom(), addDays(-1, (Date) podEvent.get("cf_pevent_event_date"))));
								customFieldValue.setPriority(0);
								customFieldInstanceService.setCFValue(pointOfDelivery, cfCode, pod_new_value, (Date) podEvent.get("cf_pevent_event_date"), getEndDatePeriode(), 1);
							}
						}
					} else {
						// With no earlier version, the value starts at the event date and stays
						// open-ended.
						customFieldInstanceService.setCFValue(pointOfDelivery, cfCode, pod_new_value, (Date) podEvent.get("cf_pevent_event_date"), getEndDatePeriode(), 1);
					}
				} else {
					// Non-versionable fields are simply overwritten.
					customFieldInstanceService.setCFValue(pointOfDelivery, cfCode, pod_new_value);
				}
			}
		});

		return !podEventRejected;
	}

	/**
	 * The pair always holds one entry. A null POD triggers the ERR_PODEVENT_001 rejection as a
	 * side effect and removes the event from the stream.
	 */
	private boolean isPodExist(Map<Map<String, Object>, PointOfDeliveryElec> podEventAndPodTuple) {
		if (podEventAndPodTuple.values().iterator().hasNext() && podEventAndPodTuple.values().iterator().next() != null) {
			return true;
		} else {
			rejectPodEvent(podEventAndPodTuple.keySet().stream().findFirst().get(), "ERR_PODEVENT_001", "POD non trouvé ");
			return false;
		}
	}

    /**
     * Marks the row "En rejet" and stores the code and message in three separate updates. It logs
     * and registers both; for row 42 the second error reads "POD non trouvé 42".
     */
    private void rejectPodEvent(Map<String, Object> podEvent, String codeErreur, String messageErreur) {
		final Long pevent_id = Long.valueOf(podEvent.get("id").toString());
		customTableService.updateValue(CT_POD_EVENT_TABLE, pevent_id, CF_PEVENT_STATUT_CORE_FIELD, "En rejet");
		customTableService.updateValue(CT_POD_EVENT_TABLE, pevent_id, "cf_pevent_err_code", codeErreur);
		customTableService.updateValue(CT_POD_EVENT_TABLE, pevent_id, "cf_pevent_err_message", messageErreur);
		log.error(codeErreur);
		jobExecutionResult.registerError(codeErreur);
		log.error(messageErreur + "{}", pevent_id);
		jobExecutionResult.registerError(messageErreur + pevent_id);
	}

	private PointOfDeliveryElec getPod(Map<String, Object> podEvent) {
		// The event's external id must equal the POD code.
		return pointOfDeliveryElecService.findByCode((String) podEvent.get(CF_PEVENT_EXT_ID_FIELD));
	}

	private List<Map<String, Object>> getPodEventWithStatusCreate() {
		Map<String, Object> filter = new HashMap<>();
		filter.put(CF_PEVENT_STATUT_CORE_FIELD, "Crée");
		// The sort array lists field and order pairs, giving event date ascending, then
		// cf_pevent_id ascending.
		PaginationConfiguration paginationConfiguration = new PaginationConfiguration(null, null, filter, null, null, new Object[] {
				"cf_pevent_event_date", SortOrder.ASCENDING, "cf_pevent_id", SortOrder.ASCENDING });
		return this.customTableService.list(CT_POD_EVENT_TABLE, paginationConfiguration);
	}


	/**
	 * Returns the version with the greatest period, or null when the code has no values. With a
	 * non-empty list, max always finds an element, so the orElseThrow branch is not reached.
	 */
	private CustomFieldValue getLastCfValue(final PointOfDeliveryElec entity, final String codeCfValue) {
		CustomFieldValue cfValue = null;
		final CustomFieldValues customFieldValues = entity.getCfValuesNullSafe();
		List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(codeCfValue);
		if (CollectionUtils.isNotEmpty(values)) {
			cfValue = values.stream()
					.max(Comparator.comparing(CustomFieldValue::getPeriod))
					.orElseThrow(NoSuchElementException::new);
		}
		return cfValue;
	}

	/**
	 * Uses the default time zone. A negative count moves back, and DAY_OF_YEAR rolls over the
	 * year, so one day before the first of January lands on the last day of the previous year.
	 */
	private Date addDays(final int nbJours, final Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_YEAR, nbJours);
		return calendar.getTime();
	}

	/**
	 * The open end date given to new versions, parsed again on each call.
	 */
	public static Date getEndDatePeriode() {
        return stringToDate("9999-12-31 00:00:00", "yyyy-MM-dd hh:mm:ss");
    }

	public static Date stringToDate(final String date, final String format) {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		// Parsing with a ParsePosition returns null on failure instead of throwing ParseException.
		return simpleDateFormat.parse(date, new ParsePosition(0));
	}

	/**
	 * Same flow as the other overload, but returns the result object instead of a status.
	 */
	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
		this.jobExecutionResult = result;
		jobExecutionResult.addReport("****** PodUpdateFromPodEventScript started ******");
		List<Map<String, Object>> podEventWithStatusCreate = getPodEventWithStatusCreate();
		pointOfDeliveryElecCustomFieldTemplate = customFieldTemplateService.findByAppliesTo("PointOfDeliveryElec");

		podEventWithStatusCreate.stream()
				.map(podEvent -> Collections.singletonMap(podEvent, getPod(podEvent)))
				.filter(podEventAndPodTuple -> isPodExist(podEventAndPodTuple))
				.forEach(podEventAndPodTuple -> {
					Map<String, Object> podEvent = podEventAndPodTuple.keySet().iterator().next();
					PointOfDeliveryElec pointOfDelivery = podEventAndPodTuple.values().iterator().next();
					if (updatePodByPodEvent(pointOfDelivery, podEvent)) {
						Long pevent_id = Long.valueOf(podEvent.get("id").toString());
						customTableService.updateValue(CT_POD_EVENT_TABLE, pevent_id, CF_PEVENT_STATUT_CORE_FIELD, "A traiter");
					} else if (!podEventRejected) {
						rejectPodEvent(podEvent, "ERR_PODEVENT_001", "POD non trouvé ");
					}
				});

		return result;
	}
}
