/*
 * Carries owner, account number and an int bank value; Lombok generates accessors and both
 * constructors.
 */
package co.torveza.nineloop.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AccountInfo {
  String accountOwner;
  String accountNum;
  int accountBank;
}
