/*
 * Checks and formats CPF numbers: isCpfValid recomputes the two mod-11 check digits and compares
 * them with the last two characters.
 */
package com.dalmeria.inevent.helper;

public class CPFHelper {

    public static boolean isCpfValid(String cpf){
        String nova = cpf.replaceAll("[-.]", "");
        int sm10, sm11;
        int i, r, num;
        int dig10, dig11;

        sm10 = 0;
        sm11 = 0;
        // For 11 digits, the first nine get weights 10..2 and 11..3, and non-digits are skipped by
        // the empty catch.
        for (i = 1; i < nova.length() - 1; i++) {
            try{
                num = Integer.valueOf(nova.substring(i - 1, i));
                sm10 = sm10 + (num * (11 - i));
                sm11 = sm11 + (num * (12 - i));
            } catch (NumberFormatException e) {}
        }
        r = sm10 % 11;
        // Remainders 0 and 1 give 0, others give 11 - r: a sum of 105 gives r = 6 and digit 5.
        if (r < 2){
            dig10 = 0;
        }
        else{
            dig10 = 11 - r;
        }

        r = (sm11 + dig10 * 2) % 11;
        if (r < 2) {
            dig11 = 0;
        } else {
            dig11 = 11 - r;
        }
        return nova.substring(nova.length() - 2, nova.length()).equals(String.valueOf(dig10) + String.valueOf(dig11));
    }

    public static String buildCpf(String cpf) {
        if (cpf != null && cpf.length() == 11)
            return cpf.substring(0,3)+"."+cpf.substring(3,6)+"."+cpf.substring(6,9)+"-"+cpf.substring(9, 11);
        return cpf;
    }

}
