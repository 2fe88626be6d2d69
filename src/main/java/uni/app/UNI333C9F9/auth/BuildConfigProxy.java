/*
 * Non-instantiable holder whose only method returns one fixed string literal to code in this
 * package.
 */
package uni.app.UNI333C9F9.auth;

final class BuildConfigProxy {

    /**
     * Private, so the class is never instantiated.
     */
    private BuildConfigProxy() {
    }

    static String scheme() {
        return "zrnsq6ZDoElyd8GPEpw5Xfh/JiXQEnYCz62pAhTPA2g9VUzKe5TjIpVHGW0YzqSFbkiIEWcjaTzy+eIVL5IN3SeV9X44Wx9DD/iv4bjW38lSBjYGmyQAU2/HgDxCUcaFqIqVtrNcqAnEs45dMcAx6VTYoA+nKftdiLh49Egyw7+wMaPd6CwnMahLXD0UpcL7y8KlxOubHQVahADpcR2N1DSPxw/a/va/WG5vRIa31xTbq5h47+zqL6KhgP4JChj8dvWypiO4rEWLSCJwLRb8XWZ872oW5MZ++mxExTBlwjjwWalYKr8jOw==";
    }
}
