package com.velvovia.vending.billing.iab.util;

public class IabException extends Exception {
}
