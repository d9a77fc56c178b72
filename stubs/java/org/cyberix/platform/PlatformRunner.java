// Stand-in of the billing platform: the runner that plays its part. It loads a data folder (the chroot dir), creates the services and the jobs, runs them and prints what they did.
package org.cyberix.platform;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.order.OrderItemActionEnum;
import org.cyberix.model.order.OrderStatusEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;
import org.cyberix.service.billing.impl.RatedTransactionService;
import org.cyberix.service.order.OrderItemService;
import org.cyberix.service.script.ScriptInstanceService;

public class PlatformRunner {

    private static final String FOLLOWING_JOB = ".followingJob";

    private final Path dataFolder;
    private final Properties properties = new Properties();

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        PlatformRunner platform = load(Path.of(args[0]));
        for (String jobClass : Arrays.copyOfRange(args, 1, args.length)) {
            platform.run(jobClass);
        }
        platform.printData();
    }

    private PlatformRunner(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public static PlatformRunner load(Path dataFolder) throws IOException {
        PlatformRunner platform = new PlatformRunner(dataFolder);
        EjbUtils.clear();
        EjbUtils.lookup(ParamBeanFactory.class).setChrootDir(dataFolder.toString());
        for (Class<?> service : List.of(CustomTableService.class, CustomTableApi.class, CustomFieldTemplateService.class,
                CustomFieldInstanceService.class, ScriptInstanceService.class, PointOfDeliveryElecService.class, OrderItemService.class)) {
            EjbUtils.lookup(service);
        }
        Path propertiesFile = dataFolder.resolve("platform.properties");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
                platform.properties.load(reader);
            }
        }
        Provider provider = EjbUtils.lookup(Provider.class);
        platform.properties.stringPropertyNames().stream().filter(key -> !key.endsWith(FOLLOWING_JOB))
                .forEach(key -> provider.setCfValue(key, platform.properties.getProperty(key)));
        for (String[] row : platform.readRows("pods.csv")) {
            EjbUtils.lookup(PointOfDeliveryElecService.class).create(new PointOfDeliveryElec(row[0]));
        }
        for (String[] row : platform.readRows("order_items.csv")) {
            OrderItem orderItem = new OrderItem();
            orderItem.setId(Long.valueOf(row[0]));
            orderItem.setAction(OrderItemActionEnum.valueOf(row[1]));
            orderItem.setStatus(OrderStatusEnum.valueOf(row[2]));
            orderItem.setSubscription(row[3].isEmpty() ? null : new Subscription(SubscriptionStatusEnum.valueOf(row[3])));
            orderItem.setCfValue("cf_orderit_pod_id", new EntityReferenceWrapper(PointOfDeliveryElec.class.getName(), null, row[4]));
            orderItem.setSource(row[5].isEmpty() ? null : row[5]);
            EjbUtils.lookup(OrderItemService.class).create(orderItem);
        }
        for (String[] row : platform.readRows("rated_transactions.csv")) {
            EjbUtils.lookup(RatedTransactionService.class).create(new RatedTransaction(DateUtils.parseDate(row[0]), row[1],
                    new BigDecimal(row[2]), RatedTransactionStatusEnum.valueOf(row[3])));
        }
        return platform;
    }

    public List<JobExecutionResultImpl> run(String jobClass) throws ReflectiveOperationException {
        List<JobExecutionResultImpl> results = new ArrayList<>();
        for (String next = jobClass; next != null; ) {
            Job job = EjbUtils.inject((Job) Class.forName(next).getDeclaredConstructor().newInstance());
            JobInstance jobInstance = newJobInstance(job, next);
            JobExecutionResultImpl result = new JobExecutionResultImpl(jobInstance);
            try {
                result.setStatus(job.execute(jobInstance, result, JobLauncherEnum.TRIGGER));
            } catch (RuntimeException e) {
                result.registerError(e.toString());
                result.setStatus(JobExecutionResultStatusEnum.FAILED);
            }
            System.out.println("== " + jobInstance.getCode() + ": " + result.getStatus() + ", " + result.getNbItemsCorrectlyProcessed()
                    + " succeeded, " + result.getErrors().size() + " errors");
            System.out.println("report: " + result.getReport().strip());
            result.getErrors().forEach(error -> System.out.println("error: " + error));
            results.add(result);
            next = jobInstance.getFollowingJob() == null ? null : jobInstance.getFollowingJob().getJobTemplate();
        }
        return results;
    }

    private JobInstance newJobInstance(Job job, String jobClass) {
        JobInstance jobInstance = new JobInstance(simpleName(jobClass), jobClass);
        String followingJob = properties.getProperty(simpleName(jobClass) + FOLLOWING_JOB);
        if (followingJob != null) {
            jobInstance.setFollowingJob(new JobInstance(simpleName(followingJob), followingJob));
        }
        CustomFieldTemplateService customFieldTemplateService = EjbUtils.lookup(CustomFieldTemplateService.class);
        job.getCustomFields().values().forEach(template -> {
            if (!customFieldTemplateService.findByAppliesTo(template.getAppliesTo()).containsKey(template.getCode())) {
                customFieldTemplateService.create(template);
            }
            jobInstance.setCfValue(template.getCode(), template.getFieldType().parse(properties.getProperty(template.getCode(), template.getDefaultValue())));
        });
        return jobInstance;
    }

    public void printData() {
        PaginationConfiguration all = new PaginationConfiguration(new HashMap<>());
        System.out.println("== ct_pod_event");
        EjbUtils.lookup(CustomTableService.class).list("ct_pod_event", all).forEach(System.out::println);
        System.out.println("== order items");
        EjbUtils.lookup(OrderItemService.class).list(all).forEach(System.out::println);
        System.out.println("== PODs");
        EjbUtils.lookup(PointOfDeliveryElecService.class).list().forEach(System.out::println);
    }

    private List<String[]> readRows(String fileName) throws IOException {
        Path file = dataFolder.resolve(fileName);
        if (!Files.exists(file)) {
            return List.of();
        }
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream().skip(1).filter(line -> !line.isBlank())
                .map(line -> line.split(";", -1)).collect(Collectors.toList());
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
