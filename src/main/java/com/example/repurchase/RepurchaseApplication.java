package com.example.repurchase;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RepurchaseApplication {

    /**
     * Boots the Spring context so the Elasticsearch client and data sources can be injected into
     * the calculation components.
     */
    public static void main(String[] args) {
        SpringApplication.run(RepurchaseApplication.class, args);
    }

}
