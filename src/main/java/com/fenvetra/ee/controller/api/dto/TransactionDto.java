package com.fenvetra.ee.controller.api.dto;

/**
 * The transaction a transaction statistic is about.
 */
public class TransactionDto {
}
