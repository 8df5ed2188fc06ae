/*
 * Pairs a national number with the CPS cardholder code, kept as a char array; both fields are
 * final and the getters return the stored references.
 */
package dmp.data;

/**
 * Professionnel de santé utilisateur du connecteur.
 */
public class ProfessionnelSante {

    private final String numeroNational;
    private final char[] codePorteurCPS;

    public ProfessionnelSante(String numeroNational, char[] codePorteurCPS) {
        this.numeroNational = numeroNational;
        this.codePorteurCPS = codePorteurCPS;
    }

    public String getNumeroNational() {
        return numeroNational;
    }

    public char[] getCodePorteurCPS() {
        return codePorteurCPS;
    }
}
