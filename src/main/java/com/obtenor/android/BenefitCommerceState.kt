/*
 * Enumerates eight states, running from idle through loading and redeeming to the error outcomes.
 */
package com.obtenor.android

enum class BenefitCommerceState {
  IDLE,
  LOADING,
  READY,
  REDEEMING,
  RETRY_REQUIRED,
  REFRESH_REQUIRED,
  STORAGE_ERROR,
  ERROR
}
