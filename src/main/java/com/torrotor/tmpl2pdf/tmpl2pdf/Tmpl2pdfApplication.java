/*
 * Starts the Spring Boot application, whose auto-configuration scans this package for the web
 * controllers.
 */
package com.torrotor.tmpl2pdf.tmpl2pdf;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Tmpl2pdfApplication {

    public static void main(String[] args) {
        SpringApplication.run(Tmpl2pdfApplication.class, args);
    }

}
