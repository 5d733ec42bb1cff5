package com.velmeria.kaisa.desktopClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Конфигурация Spring: компоненты приложения (SpringStageLoader, контроллеры и сервисы с аннотациями Spring)
 */
@Configuration
@ComponentScan("com.velmeria.kaisa.desktopClient")
public class AppConfig {

    /**
     * Выполнитель http-запросов к серверу (PdfRepositoryHttp)
     */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
