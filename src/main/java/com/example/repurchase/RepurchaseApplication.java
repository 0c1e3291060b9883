/*
 * Command-line launcher that maps the first argument and the count of the remaining ones to one
 * batch job, starts Spring only once that job is known, runs the job against beans from the
 * started context and ends the JVM with 0 on success, 1 on a failing job and 2 on a bad command
 * line.
 */
package com.example.repurchase;

import com.example.repurchase.calculation.CalculateHousePrice;
import com.example.repurchase.calculation.CalculateLatLng;
import com.example.repurchase.calculation.CalculationRepurchaseInfo;
import com.example.repurchase.getTags.CalculateHousePriceTags;
import com.example.repurchase.getTags.CalculateRFMTags;
import com.example.repurchase.getTags.CalculateRepurchaseUserTags;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class RepurchaseApplication {

    static final String USAGE = "usage: java -jar repurchase.jar JOB [ARGS]\n"
            + "  calculateLatLng <page> <step>\n"
            + "  calculateHousePrice\n"
            + "  calculateHousePriceTags <threads> <step>\n"
            + "  calculateRFMTags\n"
            + "  calculateRepurchaseUserTags <yyyy-MM>\n"
            + "  calculationRepurchaseInfo [<yyyy-MM>]";

    /**
     * A job is a deferred call that receives the started context, so bean lookup and argument
     * parsing wait until Spring is up.
     */
    interface Job {
        void run(ConfigurableApplicationContext context) throws Exception;
    }

    /**
     * Boots the Spring context so the Elasticsearch client and data sources can be injected into
     * the calculation components, runs the job named on the command line and ends the program
     * (the static thread pools would keep it alive).
     */
    public static void main(String[] args) {
        // Choosing the job before SpringApplication.run means a bad command line prints the usage
        // and exits without starting the context.
        Job job = job(args);
        if (job == null) {
            System.err.println(USAGE);
            System.exit(2);
        }
        ConfigurableApplicationContext context = SpringApplication.run(RepurchaseApplication.class, args);
        try {
            job.run(context);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the job ends here with exit code 1, including a
            // NumberFormatException from a non-numeric argument, since parsing happens inside the
            // job.
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * 根据命令行参数选择任务, 任务名未知或参数个数不对时返回null
     */
    static Job job(String[] args) {
        // The key is the job name, a slash and the number of arguments after it, e.g.
        // calculateLatLng 0 500 gives calculateLatLng/2; no arguments give an empty key that falls
        // to default, and a known name with the wrong count also returns null.
        switch (args.length == 0 ? "" : args[0] + "/" + (args.length - 1)) {
            case "calculateLatLng/2":
                return context -> context.getBean(CalculateLatLng.class).runGetLatLngSingleThread(Integer.valueOf(args[1]), Integer.valueOf(args[2]));
            case "calculateHousePrice/0":
                return context -> context.getBean(CalculateHousePrice.class).calculateHousePrice();
            case "calculateHousePriceTags/2":
                return context -> context.getBean(CalculateHousePriceTags.class).runGetHouseTagsMultiThread(Integer.valueOf(args[1]), Integer.valueOf(args[2]));
            case "calculateRFMTags/0":
                return context -> context.getBean(CalculateRFMTags.class).calculateRFMTags();
            case "calculateRepurchaseUserTags/1":
                return context -> context.getBean(CalculateRepurchaseUserTags.class).getRepurchaseUserByMonth(args[1]);
            case "calculationRepurchaseInfo/1":
                return context -> context.getBean(CalculationRepurchaseInfo.class).calculationRepurchaseInfoThisMonth(args[1]);
            case "calculationRepurchaseInfo/0":
                return context -> context.getBean(CalculationRepurchaseInfo.class).calculationRepurchaseInfo();
            default:
                return null;
        }
    }
}
