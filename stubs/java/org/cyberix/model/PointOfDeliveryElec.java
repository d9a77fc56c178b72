// Stand-in of the billing platform: an electricity point of delivery, its fields kept by name.
package org.cyberix.model;

import java.util.Map;
import java.util.TreeMap;

public class PointOfDeliveryElec extends CustomFieldEntity {

    private final String code;
    private final Map<String, Object> fields = new TreeMap<>();

    public PointOfDeliveryElec(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setBorneFixe(Boolean borneFixe) {
        fields.put("borneFixe", borneFixe);
    }

    public void setCalibreDisjoncteur(String calibreDisjoncteur) {
        fields.put("calibreDisjoncteur", calibreDisjoncteur);
    }

    public void setEtatContractuelEnedis(String etatContractuelEnedis) {
        fields.put("etatContractuelEnedis", etatContractuelEnedis);
    }

    public void setIntensiteDisjoncteur(Long intensiteDisjoncteur) {
        fields.put("intensiteDisjoncteur", intensiteDisjoncteur);
    }

    public void setPuissanceRaccordement(Long puissanceRaccordement) {
        fields.put("puissanceRaccordement", puissanceRaccordement);
    }

    public void setGpsAltitudeUnite(String gpsAltitudeUnite) {
        fields.put("gpsAltitudeUnite", gpsAltitudeUnite);
    }

    public void setGpsAltitudeValeur(Double gpsAltitudeValeur) {
        fields.put("gpsAltitudeValeur", gpsAltitudeValeur);
    }

    public void setGpsLatitude(Double gpsLatitude) {
        fields.put("gpsLatitude", gpsLatitude);
    }

    public void setGpsLongitude(Double gpsLongitude) {
        fields.put("gpsLongitude", gpsLongitude);
    }

    public void setGpsQuality(String gpsQuality) {
        fields.put("gpsQuality", gpsQuality);
    }

    public void setResidenceClient(String residenceClient) {
        fields.put("residenceClient", residenceClient);
    }

    public void setDomaineTension(String domaineTension) {
        fields.put("domaineTension", domaineTension);
    }

    public void setTypeHebergement(String typeHebergement) {
        fields.put("typeHebergement", typeHebergement);
    }

    public void setPrmSegment(String prmSegment) {
        fields.put("prmSegment", prmSegment);
    }

    public void setNumDepannage(String numDepannage) {
        fields.put("numDepannage", numDepannage);
    }

    public void setTensionLivraison(String tensionLivraison) {
        fields.put("tensionLivraison", tensionLivraison);
    }

    @Override
    public String toString() {
        return code + " " + fields + " cf " + getCfValuesNullSafe();
    }
}
