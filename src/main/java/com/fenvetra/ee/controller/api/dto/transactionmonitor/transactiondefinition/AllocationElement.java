package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class AllocationElement {

}
