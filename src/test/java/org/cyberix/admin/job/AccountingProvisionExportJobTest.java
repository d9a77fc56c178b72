/*
 * These tests run the accounting provision export against five rated transactions with an end date
 * of 2025-03-31. They check which files are written, the content of three of them and the success
 * count. exportedFiles and lines read the files back from the export folder below the data folder.
 */
package org.cyberix.admin.job;

import static org.cyberix.platform.DataFolder.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.platform.PlatformRunner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountingProvisionExportJobTest {

    private static final String JOB = "org.cyberix.admin.job.AccountingProvisionExportJob";

    @TempDir
    Path data;

    @BeforeEach
    void writeRatedTransactions() throws Exception {
        // The BILLED row is excluded by its status and the 2025-04-01 row by the end date, which
        // leaves three provisions: 10.50 and 4.50 in January under 706000, and 7 in February under
        // 707000.
        write(data.resolve("rated_transactions.csv"), "usageDate;accountingCode;amountWithoutTax;status",
                "2025-01-05;706000;10.50;OPEN", "2025-01-20;706000;4.50;OPEN", "2025-02-03;707000;7;OPEN",
                "2025-02-10;706000;100;BILLED", "2025-04-01;706000;50;OPEN");
    }

    @Test
    void exportsTheOpenProvisionsUpToTheEndDate() throws Exception {
        write(data.resolve("platform.properties"), "AccountingProvisionExportJob_endDateReport=2025-03-31");

        JobExecutionResultImpl result = PlatformRunner.load(data).run(JOB).get(0);

        assertEquals(List.of("aggregate_annual_2025-03-31.csv", "aggregate_monthly_2025-03-31.csv",
                "detailed_annual_2025-03-31.csv", "detailed_monthly_2025-03-31.csv"), exportedFiles());
        // 10.50 + 4.50 keeps two decimals and gives 15.00, while the single 7 stays as written.
        assertEquals(List.of("period;accountingCode;amountWithoutTax", "2025-01;706000;15.00", "2025-02;707000;7"),
                lines("aggregate_monthly_2025-03-31.csv"));
        assertEquals(List.of("period;accountingCode;amountWithoutTax", "2025;706000;15.00", "2025;707000;7"),
                lines("aggregate_annual_2025-03-31.csv"));
        assertEquals(List.of("period;accountingCode;usageDate;amountWithoutTax", "2025-01;706000;2025-01-05;10.50",
                "2025-01;706000;2025-01-20;4.50", "2025-02;707000;2025-02-03;7"), lines("detailed_monthly_2025-03-31.csv"));
        // One success per provision, three, even though four files were written.
        assertEquals(3, result.getNbItemsCorrectlyProcessed());
    }

    @Test
    void writesOnlyTheCheckedReports() throws Exception {
        // Only the detailed and annual flags are set to false; the unset aggregate and monthly
        // flags still count as checked, as the expected file list shows.
        write(data.resolve("platform.properties"), "AccountingProvisionExportJob_endDateReport=2025-03-31",
                "AccountingProvisionExportJob_detailedReport=false", "AccountingProvisionExportJob_annualReport=false");

        PlatformRunner.load(data).run(JOB);

        assertEquals(List.of("aggregate_monthly_2025-03-31.csv"), exportedFiles());
    }

    private List<String> exportedFiles() throws Exception {
        // The names are sorted, so the comparison does not depend on the order in which the folder
        // is listed.
        try (Stream<Path> files = Files.list(data.resolve("exports/accountingProvision"))) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private List<String> lines(String fileName) throws Exception {
        return Files.readAllLines(data.resolve("exports/accountingProvision").resolve(fileName));
    }
}
