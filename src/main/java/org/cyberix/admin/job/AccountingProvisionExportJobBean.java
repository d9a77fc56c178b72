/*
 * Reads the end date, loads the provisions once through getProvisions and reuses that one list for
 * every report of the run. It then walks the checked periods in a fixed order, monthly before
 * annual, and for each one builds the detailed lines, the aggregate lines or both, handing each
 * file to writeReport. A write that fails is logged and registered as an error without stopping
 * the other reports. Successes are counted only after the loop, and only when at least one file
 * was written.
 */
package org.cyberix.admin.job;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.RatedTransactionService;
import org.primefaces.model.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the accounting provisions, what has been rated and not yet invoiced: the OPEN rated
 * transactions whose usage date is not after the report's end date (today when unset). Each
 * checked report type (detailed, aggregate) is written for each checked period (monthly, annual)
 * as one ";"-separated file under exports/accountingProvision in the chroot directory.
 */
@Stateless
public class AccountingProvisionExportJobBean {

    /**
     * Resolved below the chroot directory by writeReport; a report with the same name as an
     * earlier one is overwritten, since Files.write truncates an existing file by default.
     */
    private static final String EXPORT_FOLDER = "exports/accountingProvision";

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    private RatedTransactionService ratedTransactionService;

    @Inject
    private ParamBeanFactory paramBeanFactory;

    /**
     * When the end date field is empty the current date and time is used, so the day in every file
     * name is the day of the run.
     */
    public void execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        Date endDate = Objects.requireNonNullElseGet((Date) jobInstance.getCfValue(AccountingProvisionExportJob.END_DATE_REPORT), Date::new);
        // One formatter serves both the usage date column and the day in the file names.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Sorted by usage date and then by accounting code, so the detailed lines come out in that
        // order for every period.
        List<RatedTransaction> provisions = getProvisions(endDate);

        // Period name to the format of a transaction's period, for example "monthly" gives "2025-01".
        Map<String, String> periods = new LinkedHashMap<>();
        // When neither period is checked the loop never runs, exported stays false and no success
        // is registered.
        if (isChecked(jobInstance, AccountingProvisionExportJob.MONTHLY_REPORT)) {
            periods.put("monthly", "yyyy-MM");
        }
        if (isChecked(jobInstance, AccountingProvisionExportJob.ANNUAL_REPORT)) {
            periods.put("annual", "yyyy");
        }
        boolean exported = false;
        for (Map.Entry<String, String> period : periods.entrySet()) {
            SimpleDateFormat periodFormat = new SimpleDateFormat(period.getValue());
            // With an end date of 2025-03-31 and the monthly period this gives
            // "_monthly_2025-03-31.csv", and so "detailed_monthly_2025-03-31.csv".
            String nameEnd = "_" + period.getKey() + "_" + dayFormat.format(endDate) + ".csv";
            if (isChecked(jobInstance, AccountingProvisionExportJob.DETAILED_REPORT)) {
                List<String> lines = new ArrayList<>();
                lines.add("period;accountingCode;usageDate;amountWithoutTax");
                // A provision used on 2025-01-05 under code 706000 for 10.50 gives
                // "2025-01;706000;2025-01-05;10.50"; toPlainString keeps amounts free of exponent
                // notation.
                provisions.forEach(provision -> lines.add(periodFormat.format(provision.getUsageDate()) + ";" + provision.getAccountingCode()
                        + ";" + dayFormat.format(provision.getUsageDate()) + ";" + provision.getAmountWithoutTax().toPlainString()));
                // The non-short-circuit |= still writes this report when an earlier one has
                // already set exported.
                exported |= writeReport(result, "detailed" + nameEnd, lines);
            }
            if (isChecked(jobInstance, AccountingProvisionExportJob.AGGREGATE_REPORT)) {
                // The key "period;accountingCode" orders the lines by period, then by code.
                Map<String, BigDecimal> sums = new TreeMap<>();
                // Amounts sharing a period and a code are added up; BigDecimal addition keeps the
                // larger scale, so 10.50 + 4.50 gives 15.00. In the annual report the months of
                // one year fall under a single key such as "2025;706000".
                provisions.forEach(provision -> sums.merge(periodFormat.format(provision.getUsageDate()) + ";" + provision.getAccountingCode(),
                        provision.getAmountWithoutTax(), BigDecimal::add));
                List<String> lines = new ArrayList<>();
                lines.add("period;accountingCode;amountWithoutTax");
                sums.forEach((periodAndCode, sum) -> lines.add(periodAndCode + ";" + sum.toPlainString()));
                exported |= writeReport(result, "aggregate" + nameEnd, lines);
            }
        }
        // One success per provision rather than per file: three provisions written to four files
        // count as three.
        if (exported) {
            provisions.forEach(provision -> result.registerSucces());
        }
    }

    /**
     * The status filter is applied by the service; the end date is applied here in memory, and a
     * usage date equal to the end date is kept.
     */
    private List<RatedTransaction> getProvisions(Date endDate) {
        Map<String, Object> filter = new HashMap<>();
        filter.put("status", RatedTransactionStatusEnum.OPEN);
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(null, null, filter, null, null,
                "usageDate", SortOrder.ASCENDING, "accountingCode", SortOrder.ASCENDING);
        return ratedTransactionService.list(paginationConfiguration).stream()
                .filter(ratedTransaction -> !ratedTransaction.getUsageDate().after(endDate))
                .collect(Collectors.toList());
    }

    /**
     * Only a Boolean TRUE counts as checked; a missing value or a value of any other type leaves
     * the report or period out.
     */
    private boolean isChecked(JobInstance jobInstance, String code) {
        return Boolean.TRUE.equals(jobInstance.getCfValue(code));
    }

    /**
     * Returns whether the file was written, so the caller can tell that at least one report
     * exists. The folders are created first, so a fresh chroot needs no setup.
     */
    private boolean writeReport(JobExecutionResultImpl result, String fileName, List<String> lines) {
        Path file = Paths.get(paramBeanFactory.getChrootDir(), EXPORT_FOLDER, fileName);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
            // Each report entry begins with a line break, so every exported name stands on its own
            // line.
            result.addReport("\n " + fileName + " exported");
            return true;
        } catch (IOException e) {
            log.error("the accounting provision report {} could not be written", fileName, e);
            result.registerError("the accounting provision report " + fileName + " could not be written");
            return false;
        }
    }
}
